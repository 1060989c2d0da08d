/*
 * Simplifies associative operator nodes by trying three rewrites in a fixed order. First it folds
 * a masked constant case to zero. Then it flattens nested associative operands and merges their
 * constants. Last it distributes the operator over one AddNode operand. Each helper returns this
 * when it does not apply, and simplifyImpl returns the first result that differs, so later
 * rewrites run only when earlier ones leave the node unchanged. hasConstantOperand guards
 * getConstantOperand and getOtherOperand, which assume exactly two children.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for associative operations: x <op> (y <op> z)
 */
public abstract class AssociativeOp extends CompositeExpr
        implements ExpressionRewriter {

    /**
     * True when assertions are off for this class, so the explicit checks that throw
     * AssertionError below run only when assertions are enabled.
     */
    static final boolean ASSERTIONS_DISABLED = !AssociativeOp.class.desiredAssertionStatus();

    protected AssociativeOp(Collection c) {
        super(c);
        register();
    }

    protected AssociativeOp(Expression2 expr1, Expression2 expr2) {
        super(expr1, expr2);
        register();
    }

    /**
     * The three rewrites are compared to this by identity (!=), so a helper signals "no change"
     * only by returning this itself.
     */
    protected Expression2 simplifyImpl(List children) {
        Expression2 masked;
        if ((masked = simplifyMaskedZero()) != this)
            return masked;

        // Flatten nested chains of similar kinds
        Expression2 flatten;
        if ((flatten = simplifyFlatten()) != this)
            return flatten;

        Expression2 dist;
        if ((dist = distributeOverPair()) != this)
            return dist;

        return this;
    }

    /**
     * (y & 0xffff0000) combined with 0x10000 folds to 0.
     */
    private Expression2 simplifyMaskedZero() {
        // Matches only when there are two children, one an IntConst equal to 0x10000 and the other
        // an AndExpression whose second child is the IntConst 0xFFFF0000; a mask in the AND's
        // first position does not match.
        if (hasConstantOperand() && getConstantOperand().isValue(0x10000)
                && getOtherOperand() instanceof AndExpression) {
            AndExpression and = (AndExpression) getOtherOperand();
            if (and.getChild(1) instanceof IntConst
                    && ((IntConst) and.getChild(1)).isValue(0xFFFF0000))
                return InstructionEmitter.constant(0, this);
        }

        return this;
    }

    private Expression2 simplifyFlatten() {
        List list = flattenOperands();

        // rebuild edits the list in place before the comparison, so merging several constants into
        // one counts as a change and leads to a new node.
        rebuild(list);
        // When flattening and merging give back the current children, the node is kept and only
        // its child order is sorted.
        if (sameChildren(list)) {
            sortChildList();
            return this;
        }

        if (list.size() == 1) {
            Expression2 expression = (Expression2) list.get(0);

            // A lone operand of a different size is wrapped in WidenExpression so the result keeps
            // this node's size; for example, operands x, 1 and 1 merge to a product of one, which
            // is dropped, leaving just x.
            if (expression.size != this.size)
                (expression = new WidenExpression(expression))
                        .addEqualTrait(this);

            return expression;
        }

        // The list is empty only when every operand was a constant and their product is one, e.g.
        // operands 1 and 1; this throw does not depend on the assertion setting.
        if (list.isEmpty()) {
            throw new AssertionError();
        }

        // The new node has the same runtime class as this, built by NodeFactory from the flattened
        // and merged operands.
        return (AssociativeOp) NodeFactory.INSTANCE.newNodeFromCollection(
                getClass(), list
        );
    }

    /**
     * (x + y) op z = x op z + y op z
     */
    private Expression2 distributeOverPair() {
        if (childCount() != 2)
            return this;

        List addExprs = new ArrayList();
        List variable = new ArrayList();

        // Separate the first AddNode from the other operand
        for (int i = 0; i < childCount(); i++) {
            // Only the first AddNode is taken for distribution; with two AddNode children, the
            // second one becomes the other operand.
            if (getChild(i) instanceof AddNode
                    && addExprs.isEmpty()) {
                addExprs.add(getChild(i));
            } else {
                variable.add(getChild(i));
            }
        }

        if (addExprs.isEmpty())
            return this;

        if (variable.size() != 1)
            return this;

        if (!ASSERTIONS_DISABLED && addExprs.size() != 1)
            throw new AssertionError();

        if (!ASSERTIONS_DISABLED && variable.size() != 1)
            throw new AssertionError();

        AddNode parent = (AddNode) addExprs.get(0);
        List childList = new ArrayList();

        // For (a + b) op z this builds AddNode(a op z, b op z), always with the AddNode's child
        // first and the other operand second, whatever their original order; each new node gets
        // this node's size.
        for (int i = 0; i < parent.childCount(); i++) {
            AssociativeOp expr = (AssociativeOp)
                    NodeFactory.INSTANCE.newNode(getClass(),
                            parent.getChild(i), (Expression2) variable.get(0));

            expr.addSizeTrait2(size.getSize());
            childList.add(expr);
        }

        return new AddNode(childList);
    }

    /**
     * Removes every IntConst from the list. A single constant is appended back at the end
     * unchanged. Several are multiplied together, starting from a BitVector of one sized like this
     * node; for example, x, 3, 5 becomes x, 15. A product of one is dropped.
     */
    private void rebuild(List list) {
        // Collect the constant operands
        List numbers = new ArrayList();
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            Expression2 expression = (Expression2) iterator.next();
            if (expression instanceof IntConst) {
                numbers.add((IntConst) expression);
                iterator.remove();
            }
        }

        if (numbers.size() == 1)
            list.addAll(numbers);
        else if (numbers.size() > 1) {
            // Combine the constants into a single value
            BitVector intValue = BitVector.of(this, 1);

            for (Iterator iterator = numbers.iterator(); iterator.hasNext(); )
                intValue = intValue.signedMultiply(((IntConst) iterator
                        .next()).getNumber());

            if (!intValue.isOne()) {
                Expression2 expression = new IntConst(intValue);
                expression.addEqualTrait(this);
                list.add(expression);
            }
        }
    }

    /**
     * Collects the operands of this and all nested associative operations.
     *
     * @return the operands that are not associative operations
     */
    private List flattenOperands() {
        // Uses the list as a first-in first-out queue, so leaves come out in breadth-first order.
        // It descends into every nested AssociativeOp, whatever its subclass.
        final List operands = new ArrayList();
        final List stack = new ArrayList();

        stack.add(this);
        while (!stack.isEmpty()) {
            Expression2 element = (Expression2) stack.remove(0);

            if (element instanceof AssociativeOp) {
                AssociativeOp type = ((AssociativeOp) element);
                stack.addAll(type.getChildren());
            } else {
                operands.add(element);
            }
        }
        return operands;
    }

    /**
     * Whether this has two operands and at least one of them is an IntConst.
     */
    public boolean hasConstantOperand() {
        return childCount() == 2
                && (getChild(0) instanceof IntConst || getChild(1) instanceof IntConst);
    }

    public Expression2 getOtherOperand() {
        if (!ASSERTIONS_DISABLED && !hasConstantOperand()) throw new AssertionError();

        // If both children are constants, child 0 counts as the constant and child 1 as the other
        // operand; getConstantOperand makes the same choice.
        if (getChild(0) instanceof IntConst)
            return getChild(1);

        return getChild(0);
    }

    public IntConst getConstantOperand() {
        if (!ASSERTIONS_DISABLED && !hasConstantOperand()) throw new AssertionError();

        if (getChild(0) instanceof IntConst)
            return (IntConst) getChild(0);

        return (IntConst) getChild(1);
    }

    /**
     * Casts its argument to IntConst, so any other expression type throws ClassCastException; only
     * the value one matches.
     */
    public boolean matchesLeft(Expression y) {
        IntConst num = (IntConst) y;
        return num.isOne();
    }

    public boolean matchesRight(Expression x) {
        return false;
    }

    public ChildrenKind getChildrenKind() {
        return ChildrenKind.CHILDREN_NO_BOOLS;
    }

    public ArityKind arity() {
        return ArityKind.AT_LEAST_TWO_ONE_IS_PROMOTED;
    }
}
