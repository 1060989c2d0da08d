/*
 * Splits a flags word into eight separate one-bit values. Each of bits 11, 10, 9, 7, 6, 4, 2 and 0
 * of the single operand is read with a BitTestExpr and then wrapped in an owner-built intrinsic
 * call named by a letter. The eight calls are gathered, highest bit first, into one
 * ConstructExpression that replaces expr.
 */
package obrilia;

import java.util.List;

class SeparateFlagsWordOp implements BuiltinInliner {
    final OpBuilder owner;

    SeparateFlagsWordOp(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List operands, Expression2 expr) {
        // Exactly one operand, the flags word; with assertions off, a longer list is not rejected
        // and only its first element is used.
        assert operands.size() == 1;
        Expression2 source = (Expression2) operands.get(0);

        // o is read from bit 11 and i from bit 9, where CombineFlagsWordOp writes them (its operand
        // 0 is i and operand 2 is o).
        BitTestExpr initialO = new BitTestExpr(InstructionEmitter.intConst(11, 2), source);
        BitTestExpr initialD = new BitTestExpr(InstructionEmitter.intConst(10, 2), source);
        BitTestExpr initialI = new BitTestExpr(InstructionEmitter.intConst(9, 2), source);
        BitTestExpr initialS = new BitTestExpr(InstructionEmitter.intConst(7, 2), source);
        BitTestExpr initialZ = new BitTestExpr(InstructionEmitter.intConst(6, 2), source);
        BitTestExpr initialA = new BitTestExpr(InstructionEmitter.intConst(4, 2), source);
        BitTestExpr initialP = new BitTestExpr(InstructionEmitter.intConst(2, 2), source);
        BitTestExpr initialC = new BitTestExpr(InstructionEmitter.intConst(0, 2), source);
        // The eight tests are handed to the owner as used before they are wrapped in intrinsic
        // calls.
        owner.markAsUsed(new Expression2[]{initialO, initialD, initialI, initialS, initialZ, initialA, initialP, initialC});

        // The parts keep the bit order from 11 down to 0, matching the array passed to markAsUsed.
        ConstructExpression composite = new ConstructExpression(
            owner.buildIntrinsicCall(initialO, "o"),
            owner.buildIntrinsicCall(initialD, "d"),
            owner.buildIntrinsicCall(initialI, "i"),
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
