package obrilia;

import java.util.List;

/**
 * Packs eight bit operands into a 2-byte word at positions 11, 10, 9, 7, 6, 4, 2 and 0.
 */
class CombineFlagsWordOp implements BuiltinInliner {
    final OpBuilder owner;

    CombineFlagsWordOp(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List operands, Expression2 expr) {
        // Operand order is i, d, o, s, z, a, p, c, and each is set at its fixed position below.
        assert operands.size() == 8;
        // Operands 0 and 2 are i and o here, swapped against CombineFlagsLongOp, though both ops
        // put o at bit 11 and i at bit 9.
        Expression2 i = (Expression2) operands.get(0);
        Expression2 d = (Expression2) operands.get(1);
        Expression2 o = (Expression2) operands.get(2);
        Expression2 s = (Expression2) operands.get(3);
        Expression2 z = (Expression2) operands.get(4);
        Expression2 a = (Expression2) operands.get(5);
        Expression2 p = (Expression2) operands.get(6);
        Expression2 c = (Expression2) operands.get(7);

        // Positions 1, 3, 5 and 8 are never set and stay 0, so the result is 0xED5 when every
        // input is set.
        IntConst zero = InstructionEmitter.intConst(0, 2);
        // i (operand 0) goes to bit 9 and o (operand 2) to bit 11, the bits SeparateFlagsWordOp
        // reads them back from.
        Expression2 set0 = new BitSetExpr(InstructionEmitter.intConst(9, 2), zero, i);
        // Each intermediate is marked 2 bytes wide, matching the constants.
        set0.addSizeTrait2(2);
        // Only z and c set gives 0x41; only i, d and o set gives 0xE00.
        Expression2 set1 = new BitSetExpr(InstructionEmitter.intConst(10, 2), set0, d);
        set1.addSizeTrait2(2);
        Expression2 set2 = new BitSetExpr(InstructionEmitter.intConst(11, 2), set1, o);
        set2.addSizeTrait2(2);
        Expression2 set3 = new BitSetExpr(InstructionEmitter.intConst(7, 2), set2, s);
        set3.addSizeTrait2(2);
        Expression2 set4 = new BitSetExpr(InstructionEmitter.intConst(6, 2), set3, z);
        set4.addSizeTrait2(2);
        Expression2 set5 = new BitSetExpr(InstructionEmitter.intConst(4, 2), set4, a);
        set5.addSizeTrait2(2);
        Expression2 set6 = new BitSetExpr(InstructionEmitter.intConst(2, 2), set5, p);
        set6.addSizeTrait2(2);
        Expression2 set7 = new BitSetExpr(InstructionEmitter.intConst(0, 2), set6, c);
        set7.addSizeTrait2(2);

        return set7;
    }
}
