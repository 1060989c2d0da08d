/*
 * Inlines a one-argument builtin on a 2- or 4-byte integer as a pair named "pos" and "zero". The
 * first part is a chain of ternaries that yields the index of the highest set bit, and the second
 * compares the argument with zero.
 */
package obrilia;

import java.util.List;

class FindMostSignificantBitOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  FindMostSignificantBitOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    if (!$assertionsDisabled && args.size() != 1) {
      throw new AssertionError();
    }
    Expression2 a = (Expression2)args.get(0);
    if (!$assertionsDisabled && a.size != TypeKind.Int2 && a.size != TypeKind.Int4) {
      throw new AssertionError();
    }
    // Int2 gives 16 and Int4 gives 32, so the loop builds that many nested ternaries.
    int nbits = a.size.getSize() * 8;
    // With a 16-bit a = 12 (binary 1100), the tests for bits 15 down to 4 fail and bit 3 yields 3.
    // A zero argument falls through every test to this undefined value.
    Expression2 prev = new UndefinedExpression();
    prev.addEqualTrait(a);
    // the highest set bit is tested last, so it ends up outermost
    for (int i = 0; i < nbits; ++i) {
      IntConst iconst = InstructionEmitter.intConstFor(i, (Expression2)a);
      Expression2 bittest = new BitTestExpr(iconst, a);
      bittest.setBoolSize();
      prev = new Ternary(bittest, iconst, prev);
      prev.addEqualTrait(a);
    }
    CompareExpr notZero = new CompareExpr(CondCode.EQUAL, a, InstructionEmitter.constant(0L, a));
    
    NamedExp pp = builder.name(prev, "pos");
    NamedExp pz = builder.name(notZero, "zero");
    ConstructExpression res = new ConstructExpression(pp, pz);
    res.applyDefaultSize();
    return res;
  }
}
