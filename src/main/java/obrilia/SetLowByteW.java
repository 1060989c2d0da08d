/*
 * Builds a 2-byte expression that replaces the low byte of a 2-byte value with a 1-byte operand.
 * The masked value and the byte, widened to 2 bytes, are joined with Or.
 */
package obrilia;

import java.util.List;

class SetLowByteW implements BuiltinInliner {
    final OpBuilder owner;

    SetLowByteW(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 2);
        Expression2 arg0 = args.get(0);
        Expression2 arg1 = args.get(1);
        assert(arg0.size == TypeKind.Int2);
        assert(arg1.size == TypeKind.Int1);
        // 0xFF00 keeps only the high byte, for example 0x1234 becomes 0x1200 before the Or.
        AndExpression mask = new AndExpression(arg0,
                InstructionEmitter.constant(0xFF00, 2));
        mask.addSizeTrait2(2);
        WidenExpression byteExt = new WidenExpression(arg1);
        byteExt.addSizeTrait2(2);
        Or resultExpr = new Or(mask, byteExt);
        resultExpr.addSizeTrait2(2);
        return resultExpr;
    }
}
