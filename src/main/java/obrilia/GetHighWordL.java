/*
 * Inlines a builtin on a 32-bit value that shifts it right by 16 without sign extension and
 * narrows the result to 2 bytes.
 */
package obrilia;

import java.util.List;

class GetHighWordL implements BuiltinInliner {
    final OpBuilder owner;

    GetHighWordL(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 1);
        Expression2 arg0 = args.get(0);
        assert(arg0.size == TypeKind.Int4);

        // The shift moves the upper half down, so 0x12345678 becomes 0x00001234 before narrowing.
        UnsignedShiftRight shifted = new UnsignedShiftRight(arg0,
                InstructionEmitter.constant(16, 4));
        shifted.addSizeTrait2(4);        
        NarrowExpr narrow = new NarrowExpr(shifted);
        narrow.addSizeTrait2(2);
        return narrow;
    }
}
