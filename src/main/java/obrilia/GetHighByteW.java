/*
 * Inlines a builtin on a 16-bit value that shifts it right by 8 without sign extension and narrows
 * the result to one byte.
 */
package obrilia;

import java.util.List;

class GetHighByteW implements BuiltinInliner {
    final OpBuilder owner;

    GetHighByteW(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 1);
        Expression2 arg0 = args.get(0);
        assert(arg0.size == TypeKind.Int2);

        // The shift moves the upper byte into the lower one, so 0x1234 becomes 0x0012 before
        // narrowing.
        UnsignedShiftRight shifted = new UnsignedShiftRight(arg0,
                InstructionEmitter.constant(8, 2));
        shifted.addSizeTrait2(2);        
        NarrowExpr narrow = new NarrowExpr(shifted);
        narrow.addSizeTrait2(1);
        return narrow;
    }
}
