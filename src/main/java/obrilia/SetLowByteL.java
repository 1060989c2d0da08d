/*
 * Builds a 4-byte expression that replaces the low byte of a 4-byte value with a 1-byte operand.
 * The value is masked and the byte is widened in place, with no shift, then joined with Or.
 */
package obrilia;

import java.util.List;

class SetLowByteL implements BuiltinInliner {
    final OpBuilder owner;

    SetLowByteL(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 2);
        Expression2 arg0 = args.get(0);
        Expression2 arg1 = args.get(1);
        assert(arg0.size == TypeKind.Int4);
        assert(arg1.size == TypeKind.Int1);
        // The mask clears bits 0 to 7, for example 0x12345678 & 0xFFFFFF00 = 0x12345600.
        AndExpression mask = new AndExpression(arg0,
                InstructionEmitter.constant(0xFFFFFF00, 4));
        mask.addSizeTrait2(4);
        WidenExpression byteExt = new WidenExpression(arg1);
        byteExt.addSizeTrait2(4);
        Or resultExpr = new Or(mask, byteExt);
        resultExpr.addSizeTrait2(4);
        return resultExpr;
    }
}
