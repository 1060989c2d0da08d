/*
 * Builds a 2-byte expression that puts a 1-byte operand into the high byte of a 2-byte value. The
 * byte is widened to 2 bytes and shifted left by 8, then joined with the masked value by Or.
 */
package obrilia;

import java.util.List;

class SetHighByteW implements BuiltinInliner {
    final OpBuilder owner;

    SetHighByteW(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 2);
        Expression2 arg0 = args.get(0);
        Expression2 arg1 = args.get(1);
        assert(arg0.size == TypeKind.Int2);
        assert(arg1.size == TypeKind.Int1);
        // Keep the low byte, the shifted byte replaces the high byte
        AndExpression mask = new AndExpression(arg0,
                InstructionEmitter.constant(0x00FF, 2));
        mask.addSizeTrait2(2);
        WidenExpression byteExt = new WidenExpression(arg1);
        byteExt.addSizeTrait2(2);
        // The shift pushes any widened upper bits out of the 2 bytes: value 0x1234 with byte 0xAB
        // gives 0x0034 | 0xAB00 = 0xAB34.
        ShiftLeft shifted = new ShiftLeft(byteExt,
                InstructionEmitter.constant(8, 2));
        shifted.addSizeTrait2(2);
        Or resultExpr = new Or(mask, shifted);
        resultExpr.addSizeTrait2(2);
        return resultExpr;
    }
}
