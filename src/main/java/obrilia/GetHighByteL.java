/*
 * Inlines a builtin on a 32-bit value that shifts it right by 8 without sign extension and narrows
 * the result to one byte.
 */
package obrilia;

import java.util.List;

class GetHighByteL implements BuiltinInliner {
    final OpBuilder owner;

    GetHighByteL(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 1);
        Expression2 arg0 = args.get(0);
        assert(arg0.size == TypeKind.Int4);

        // The shift moves bits 8 to 15 into the lowest byte, so 0x12345678 becomes 0x00123456
        // before narrowing.
        UnsignedShiftRight shifted = new UnsignedShiftRight(arg0,
                InstructionEmitter.constant(8, 4));
        shifted.addSizeTrait2(4);        
        NarrowExpr narrow = new NarrowExpr(shifted);
        narrow.addSizeTrait2(1);
        return narrow;
    }
}
