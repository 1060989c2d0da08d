/*
 * Builds a 4-byte expression that replaces bits 8 to 15 of a 4-byte value with a 1-byte operand.
 * The value is masked, the byte is widened and shifted left by 8, and the two are joined with Or.
 */
package obrilia;

import java.util.List;

class SetHighByteL implements BuiltinInliner {
    final OpBuilder owner;

    SetHighByteL(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 2);
        Expression2 arg0 = args.get(0);
        Expression2 arg1 = args.get(1);
        assert(arg0.size == TypeKind.Int4);
        assert(arg1.size == TypeKind.Int1);
        // The mask clears only bits 8 to 15, for example 0x12345678 & 0xFFFF00FF = 0x12340078.
        AndExpression mask = new AndExpression(arg0,
                InstructionEmitter.constant(0xFFFF00FF, 4));
        mask.addSizeTrait2(4);
        WidenExpression byteExt = new WidenExpression(arg1);
        byteExt.addSizeTrait2(4);
        ShiftLeft shifted = new ShiftLeft(byteExt,
                InstructionEmitter.constant(8, 4));
        shifted.addSizeTrait2(4);
        Or resultExpr = new Or(mask, shifted);
        resultExpr.addSizeTrait2(4);
        return resultExpr;
    }
}
