/*
 * Inlines a builtin on a 64-bit value that shifts it right by 32 without sign extension and
 * narrows the result to 4 bytes.
 */
package obrilia;

import java.util.List;

class GetHighLongQ implements BuiltinInliner {
    final OpBuilder owner;

    GetHighLongQ(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 1);
        Expression2 arg0 = args.get(0);
        assert(arg0.size == TypeKind.Int8);

        // The shift moves the upper 32 bits down, so 0x1122334455667788 becomes 0x0000000011223344
        // before narrowing.
        UnsignedShiftRight shifted = new UnsignedShiftRight(arg0,
                InstructionEmitter.constant(32, 8));
        shifted.addSizeTrait2(8);        
        NarrowExpr narrow = new NarrowExpr(shifted);
        narrow.addSizeTrait2(4);
        return narrow;
    }
}
