/*
 * Packs five boolean operands into one byte by setting bits 7, 6, 4, 2 and 0 of a zero constant in
 * turn; each BitSetExpr builds on the previous one and is sized at 1 byte.
 */
package obrilia;

import java.util.List;

class CombineFlagsByteOp implements BuiltinInliner {
    final OpBuilder owner;

    CombineFlagsByteOp(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List operands, Expression2 expr) {
        // Each operand goes to the bit its variable is named after.
        assert operands.size() == 5;
        Expression2 bit7 = (Expression2) operands.get(0);
        Expression2 bit6 = (Expression2) operands.get(1);
        Expression2 bit4 = (Expression2) operands.get(2);
        Expression2 bit2 = (Expression2) operands.get(3);
        Expression2 bit0 = (Expression2) operands.get(4);

        // Bits 1, 3 and 5 are never set, so they stay 0. With all five operands set, the result is
        // 0xd5 (128+64+16+4+1).
        IntConst zero = InstructionEmitter.intConst(0, 1);
        Expression2 set0 = new BitSetExpr(InstructionEmitter.intConst(7, 1), zero, bit7);
        set0.addSizeTrait2(1);
        Expression2 set1 = new BitSetExpr(InstructionEmitter.intConst(6, 1), set0, bit6);
        set1.addSizeTrait2(1);
        Expression2 set2 = new BitSetExpr(InstructionEmitter.intConst(4, 1), set1, bit4);
        set2.addSizeTrait2(1);
        Expression2 set3 = new BitSetExpr(InstructionEmitter.intConst(2, 1), set2, bit2);
        set3.addSizeTrait2(1);
        Expression2 set4 = new BitSetExpr(InstructionEmitter.intConst(0, 1), set3, bit0);
        set4.addSizeTrait2(1);

        return set4;
    }
}
