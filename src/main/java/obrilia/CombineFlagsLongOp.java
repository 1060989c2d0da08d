/*
 * Packs eight boolean operands into a 4-byte value: starting from zero, each BitSetExpr sets one
 * fixed bit of the previous result and is sized at 4 bytes, so the last node holds all eight.
 */
package obrilia;

import java.util.List;

/**
 * Same packing as CombineFlagsWordOp, but at 4-byte width; positions above 11 always stay 0.
 */
class CombineFlagsLongOp implements BuiltinInliner {
    final OpBuilder owner;

    CombineFlagsLongOp(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List operands, Expression2 expr) {
        // The operand order is o, d, i, s, z, a, p, c, and operand 0 goes to bit 11.
        // CombineFlagsWordOp instead takes i first and puts it at bit 9.
        assert operands.size() == 8;
        Expression2 o = (Expression2) operands.get(0);
        Expression2 d = (Expression2) operands.get(1);
        Expression2 i = (Expression2) operands.get(2);
        Expression2 s = (Expression2) operands.get(3);
        Expression2 z = (Expression2) operands.get(4);
        Expression2 a = (Expression2) operands.get(5);
        Expression2 p = (Expression2) operands.get(6);
        Expression2 c = (Expression2) operands.get(7);

        // Bits 1, 3, 5 and 8 are never set. With all operands set, the result is 0xed5
        // (2048+1024+512+128+64+16+4+1).
        IntConst zero = InstructionEmitter.intConst(0, 4);
        Expression2 set0 = new BitSetExpr(InstructionEmitter.intConst(11, 4), zero, o);
        set0.addSizeTrait2(4);
        Expression2 set1 = new BitSetExpr(InstructionEmitter.intConst(10, 4), set0, d);
        set1.addSizeTrait2(4);
        Expression2 set2 = new BitSetExpr(InstructionEmitter.intConst(9, 4), set1, i);
        set2.addSizeTrait2(4);
        Expression2 set3 = new BitSetExpr(InstructionEmitter.intConst(7, 4), set2, s);
        set3.addSizeTrait2(4);
        Expression2 set4 = new BitSetExpr(InstructionEmitter.intConst(6, 4), set3, z);
        set4.addSizeTrait2(4);
        Expression2 set5 = new BitSetExpr(InstructionEmitter.intConst(4, 4), set4, a);
        set5.addSizeTrait2(4);
        Expression2 set6 = new BitSetExpr(InstructionEmitter.intConst(2, 4), set5, p);
        set6.addSizeTrait2(4);
        Expression2 set7 = new BitSetExpr(InstructionEmitter.intConst(0, 4), set6, c);
        set7.addSizeTrait2(4);

        return set7;
    }
}
