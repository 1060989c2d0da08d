/*
 * Inlines a one-argument builtin by wrapping its 32-bit argument in a narrowing to one byte.
 */
package obrilia;

import java.util.List;

/* Narrows a 32-bit value to 1 byte.
 */

class GetLowByteL implements BuiltinInliner {
    final OpBuilder owner;

    GetLowByteL(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 1);
        Expression2 arg0 = args.get(0);
        // This is a Java assert, so the size check runs only when assertions are enabled.
        assert(arg0.size == TypeKind.Int4);
        NarrowExpr narrow = new NarrowExpr(arg0);
        narrow.addSizeTrait2(1);
        return narrow;
    }
}
