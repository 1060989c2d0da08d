/*
 * Walks every block of a container, visiting each block's statements and then its jumps, and hands
 * each operand to visitOperand with a flag that tells data operands from jump targets.
 * visitOperand descends into the operand only when followData is set, and visitExpression recurses
 * only through CompositeExpr children, doing nothing at leaves. Subclasses override visitOperand
 * or visitExpression to act on what they reach.
 */
package obrilia;

import java.util.List;

/**
 * Visits all references of all instructions of all blocks.
 *
 */

public class ReferenceVisitor {
    /**
     * If set to true, the visited operands are traversed recursively.
     */
    private final boolean followData;

    public ReferenceVisitor(boolean followData) {
        this.followData = followData;
    }

    /**
     * Visits the references from each block.
     *
     * @param blocks The blocks to visit.
     */
    public void visitBlocks(BlockContainer blocks) {
        for (BasicBlock bl : (List<BasicBlock>) blocks.getBlocks()) {
            visitRoutine(bl);
        }
    }

    public void visitRoutine(BasicBlock routine) {
        for (Statement instr : (List<Statement>) routine.statements) {
            visitInstruction(instr);
        }
        for (BlockJump jump : (List<BlockJump>) routine.jumps) {
            visitReference(jump);
        }
    }

    /**
     * Assignments contribute their value and target, and operand and referencing instructions
     * contribute their single operand. The listed no-operand statement types are skipped, and any
     * other statement type raises a RuntimeException naming its class.
     */
    public void visitInstruction(Statement instr) {
        if (instr instanceof Assignment) {
            visitJump((Assignment) instr);
        } else if (instr instanceof OperandInstruction) {
            Expression2 operand = ((OperandInstruction) instr).getOperand();
            if (operand != null) {
                visitOperand(operand, true);
            }
        } else if (instr instanceof ReferencingInstruction) {
            visitOperand(((ReferencingInstruction) instr).getOperand(), true);
        } else if (instr instanceof NopInstruction
                || instr instanceof TearDownFramePointerStmt
                || instr instanceof LabelInstruction
                || instr instanceof DirectiveInstruction
                || instr instanceof PaddingInstruction
                || instr instanceof OpaqueInstruction) {
            // Ignore.
        } else throw new RuntimeException(instr.getClass() + "");
    }

    /**
     * The assigned value is visited as data and the target, when present, with data false, which
     * is how a collecting subclass files it among the code references.
     */
    protected void visitJump(Assignment jmp) {
        visitOperand(jmp.getValue(), true);
        if (jmp.getTarget() != null) {
            visitOperand(jmp.getTarget(), false);
        }
    }

    public void visitReference(BlockJump jump) {
        if (jump.getExpression() != null) {
            visitOperand(jump.getExpression(), true);
        }
    }

    public void visitOperand(Expression2 operand, boolean data) {
        if (followData) {
            visitExpression(operand);
        }
    }

    public void visitExpression(Expression2 expr) {
        if (expr instanceof CompositeExpr) {
            for (Expression2 suc : (List<Expression2>) ((CompositeExpr) expr).getChildren()) {
                visitExpression(suc);
            }
        }
    }
}
