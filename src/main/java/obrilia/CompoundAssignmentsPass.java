/*
 * Rewrites assignments whose right-hand side combines the assigned register with other operands,
 * dropping one occurrence of that register so the statement can be shown as a compound assignment.
 * Blocks and statements are visited in order, and each rewritten statement replaces the original
 * at the same index. rewriteAssignment tries a fixed sequence of expression kinds. The first match
 * comes back as a TaggedAssignStatement built from the original assignment and the reduced
 * right-hand side. Anything else comes back unchanged.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Recreates compound assignments
 *
 */
public class CompoundAssignmentsPass extends DecompilerPass {

    public CompoundAssignmentsPass() {
        super("compoundAssignments", "Create compound assignments", PassRequirement.STATEMENTS);
    }

    @Override
    protected void runPass(ProgressFactory method, MethodDecompiler methodDecompiler) {
        final List blocks = methodDecompiler.getBlocks();
        for (Iterator blockIt = blocks.iterator(); blockIt.hasNext(); ) {
            BasicBlock3 block = (BasicBlock3) blockIt.next();
            // Using set keeps the list size unchanged, so this index-based loop stays valid while
            // statements are replaced.
            for (int index = 0; index < block.statements.size(); index++) {
                Statement statement = (Statement) block.statements.get(index);
                if (statement instanceof Assignment) {
                    Assignment assignment = (Assignment) statement;
                    // Assignments without a left-hand register are never rewritten.
                    if (assignment.getLhs() != null) {
                        statement = rewriteAssignment(assignment);
                        block.statements.set(index, statement);
                    }
                }
            }
        }
    }

    private Assignment rewriteAssignment(Assignment assignment) {
        final Expression2 rhs = assignment.getRhs();
        final Register lhs = assignment.getLhs();

        // AddNode gets its own case before the general associative one; for r = r + a + b the new
        // right-hand side is AddNode(a, b).
        if (rhs instanceof AddNode && ((CompositeExpr) rhs).getChildren().contains(lhs)) {
            final List rhsChildren = new ArrayList(((CompositeExpr) rhs).getChildren());
            // List.remove drops only the first equal child, so r = r + r + a becomes AddNode(r,
            // a).
            final boolean removed = rhsChildren.remove(lhs);
            assert removed;

            final AddNode newSum = new AddNode(rhsChildren);
            // The equal trait keeps the new node consistent with the old expression; its children
            // are copies, since the constructor copies operands that still belong to rhs.
            newSum.addEqualTrait(rhs);
            return new TaggedAssignStatement(assignment, newSum.simplified());
        }

        // This test comes after the AddNode case, so an AddNode containing the register is handled
        // there first. Other associative operators are rebuilt through the factory from rhs's own
        // class, which keeps the operator while removing the register.
        if (rhs instanceof AssociativeOp && ((CompositeExpr) rhs).getChildren().contains(lhs)) {
            final List rhsChildren = new ArrayList(((CompositeExpr) rhs).getChildren());
            final boolean removed = rhsChildren.remove(lhs);
            assert removed;

            final Expression2 newSum = NodeFactory.INSTANCE.newNodeFromCollection(rhs.getClass(), rhsChildren);
            newSum.addEqualTrait(rhs);
            return new TaggedAssignStatement(assignment, newSum.simplified());
        }

        // Binary expressions qualify only when the register is the left operand, as in r = r - a.
        // The removal then takes child 0, and the remaining right operand a becomes the new
        // right-hand side by itself.
        if (rhs instanceof SimplifyingBinaryExpr && ((CompositeExpr) rhs).getChild(0).equals(lhs)) {
            final List rhsChildren = new ArrayList(((CompositeExpr) rhs).getChildren());
            final boolean removed = rhsChildren.remove(lhs);
            assert removed;

            // FIXME: Not one child remaining -> error
            assert rhsChildren.size() == 1;
            final Expression2 newSum = (Expression2) rhsChildren.get(0);
            newSum.addEqualTrait(rhs);
            return new TaggedAssignStatement(assignment, newSum.simplified());
        }

        // And, Or and Xor are handled like the associative case, checked in this order. Each is
        // rebuilt through NodeFactory from rhs's class with one occurrence of the register
        // removed.
        if (rhs instanceof AndExpression && ((CompositeExpr) rhs).getChildren().contains(lhs)) {
            final List rhsChildren = new ArrayList(((CompositeExpr) rhs).getChildren());
            final boolean removed = rhsChildren.remove(lhs);
            assert removed;

            final Expression2 newSum = NodeFactory.INSTANCE.newNodeFromCollection(rhs.getClass(), rhsChildren);
            newSum.addEqualTrait(rhs);
            return new TaggedAssignStatement(assignment, newSum.simplified());
        }

        if (rhs instanceof Or && ((CompositeExpr) rhs).getChildren().contains(lhs)) {
            final List rhsChildren = new ArrayList(((CompositeExpr) rhs).getChildren());
            final boolean removed = rhsChildren.remove(lhs);
            assert removed;

            final Expression2 newSum = NodeFactory.INSTANCE.newNodeFromCollection(rhs.getClass(), rhsChildren);
            newSum.addEqualTrait(rhs);
            return new TaggedAssignStatement(assignment, newSum.simplified());
        }
        if (rhs instanceof XorExpression && ((CompositeExpr) rhs).getChildren().contains(lhs)) {
            final List rhsChildren = new ArrayList(((CompositeExpr) rhs).getChildren());
            final boolean removed = rhsChildren.remove(lhs);
            assert removed;

            final Expression2 newSum = NodeFactory.INSTANCE.newNodeFromCollection(rhs.getClass(), rhsChildren);
            newSum.addEqualTrait(rhs);
            return new TaggedAssignStatement(assignment, newSum.simplified());
        }

        // Keeps the original assignment when no kind matched or the register is not among the
        // operands.
        return assignment;
    }

}
