/*
 * Inlines a two-argument builtin. The owner builds a bit mask from both arguments, that bit of the
 * first argument is tested and the test negated, and the first argument is rebuilt with that bit
 * set from the negation.
 */
package obrilia;

import java.util.List;

class HalfShift implements BuiltinInliner {
    final OpBuilder owner;

    HalfShift(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 2);
        Expression2 arg0 = args.get(0);
        Expression2 arg1 = args.get(1);
        Expression2 highBit = owner.buildHighBitMask(arg0, arg1);

        BitTestExpr compareBit = new BitTestExpr(highBit, arg0);
        compareBit.setBoolSize();

        // x86 calls this flag carry, aarch64 calls the flag not-borrow
        NotExpr extraNot = new NotExpr(compareBit);
        extraNot.setBoolSize();

        BitSetExpr result = new BitSetExpr(highBit, arg0, extraNot);
        // The result takes its size from left, the expression being assigned.
        result.addEqualTrait(left);

        return result;
    }
}
