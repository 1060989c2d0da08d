/*
 * Inlines a one-argument builtin by wrapping its 64-bit argument in a narrowing to 4 bytes.
 */
package obrilia;

import java.util.List;

/* Narrows a 64-bit value to 4 bytes.
 */

class GetLowLongQ implements BuiltinInliner {
    final OpBuilder owner;

    GetLowLongQ(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 1);
        Expression2 arg0 = args.get(0);
        // This is a Java assert, so the size check runs only when assertions are enabled.
        assert(arg0.size == TypeKind.Int8);
        NarrowExpr narrow = new NarrowExpr(arg0);
        narrow.addSizeTrait2(4);
        return narrow;
    }
}
