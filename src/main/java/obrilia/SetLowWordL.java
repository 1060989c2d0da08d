/*
 * Builds a 4-byte expression that replaces the low 16 bits of a 4-byte value with a 2-byte
 * operand. The masked value and the operand, widened to 4 bytes, are joined with Or.
 */
package obrilia;

import java.util.List;

class SetLowWordL implements BuiltinInliner {
    final OpBuilder owner;

    SetLowWordL(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 2);
        Expression2 arg0 = args.get(0);
        Expression2 arg1 = args.get(1);
        assert(arg0.size == TypeKind.Int4);
        assert(arg1.size == TypeKind.Int2);
        // The mask keeps bits 16 to 31, for example 0x12345678 & 0xFFFF0000 = 0x12340000.
        AndExpression mask = new AndExpression(arg0,
                InstructionEmitter.constant(0xFFFF0000, 4));
        mask.addSizeTrait2(4);
        WidenExpression byteExt = new WidenExpression(arg1);
        byteExt.addSizeTrait2(4);
        Or resultExpr = new Or(mask, byteExt);
        resultExpr.addSizeTrait2(4);
        return resultExpr;
    }
}
