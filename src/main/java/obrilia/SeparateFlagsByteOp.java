/*
 * Inlines a one-operand builtin by testing single bits of the operand. Each test is wrapped in a
 * named intrinsic call through the builder, and the results are gathered into one tuple tied to
 * the call site.
 */
package obrilia;

import java.util.List;

/**
 * Splits one byte into five bit tests at positions 7, 6, 4, 2 and 0, the inverse of the
 * CombineFlagsByteOp packing.
 */
class SeparateFlagsByteOp implements BuiltinInliner {
    final OpBuilder owner;

    SeparateFlagsByteOp(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List operands, Expression2 expr) {
        assert operands.size() == 1;
        Expression2 source = (Expression2) operands.get(0);

        // Each bit position is a one-byte constant; the tests are built from the highest position
        // down to bit 0.
        BitTestExpr initialS = new BitTestExpr(InstructionEmitter.intConst(7, 1), source);
        BitTestExpr initialZ = new BitTestExpr(InstructionEmitter.intConst(6, 1), source);
        BitTestExpr initialA = new BitTestExpr(InstructionEmitter.intConst(4, 1), source);
        BitTestExpr initialP = new BitTestExpr(InstructionEmitter.intConst(2, 1), source);
        BitTestExpr initialC = new BitTestExpr(InstructionEmitter.intConst(0, 1), source);
        // All five tests are passed to markAsUsed together before any of them is wrapped.
        owner.markAsUsed(new Expression2[]{initialS, initialZ, initialA, initialP, initialC});

        // The tuple keeps the same order as the tests, s first and c last, each under its
        // one-letter name.
        ConstructExpression composite = new ConstructExpression(
            owner.buildIntrinsicCall(initialS, "s"),
            owner.buildIntrinsicCall(initialZ, "z"),
            owner.buildIntrinsicCall(initialA, "a"),
            owner.buildIntrinsicCall(initialP, "p"),
            owner.buildIntrinsicCall(initialC, "c")
        );
        composite.addEqualTrait(expr);
        return composite;
    }
}
