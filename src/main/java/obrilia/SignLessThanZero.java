/*
 * Inlines a one-argument builtin as a ternary over a signed compare with a 4-byte zero. For
 * example, an argument of -5 yields the constant -1 and an argument of 7 yields 0.
 */
package obrilia;

import java.util.List;

// Generates (v < 0) ? -1 : 0
// i.e. a signed right shift by 31
class SignLessThanZero implements BuiltinInliner {
    final OpBuilder owner;

    SignLessThanZero(OpBuilder owner) {
        this.owner = owner;
    }

    @Override
    public Expression2 apply(List<Expression2> args, Expression2 left) {
        assert(args.size() == 1);
        Expression2 arg0 = args.get(0);
        CompareExpr compare = new CompareExpr(CondCode.SIGNED_LESS, arg0,
                InstructionEmitter.constant(0, 4));
        return new Ternary(compare, InstructionEmitter.constant(-1, 4),
                InstructionEmitter.constant(0, 4));
    }
}
