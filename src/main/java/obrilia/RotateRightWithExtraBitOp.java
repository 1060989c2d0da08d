/*
 * Inlines a rotate right through an extra bit, in the same way as the left rotate. Here
 * insertRight builds the rotated value and the new extra bit is read from the low end. The result
 * is a named pair of value and extra bit.
 */
package obrilia;

import java.util.List;

class RotateRightWithExtraBitOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  RotateRightWithExtraBitOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    if (!$assertionsDisabled && args.size() != 3) {
      throw new AssertionError();
    }
    Expression2 bitout = (Expression2)args.get(0);
    Expression2 bits2 = (Expression2)args.get(1);
    Expression2 shift = (Expression2)args.get(2);
    long nb = bits2.size.getSize() * 8;
    Expression2 smallshift = builder.mask(bits2, shift, nb);
    Expression2 mbits2 = builder.insertRight(bitout, bits2, nb, smallshift);
    // a shift count of zero leaves value and carry unchanged
    Expression2 condition = new CompareExpr(CondCode.EQUAL, InstructionEmitter.constant(0L, 
        (Expression2)smallshift), smallshift);
    condition.setBoolSize();
    Expression2 newValue = new Ternary((Expression2)condition, bits2, mbits2);
    newValue.addEqualTrait(mbits2);
    // The last bit rotated out sits at count - 1: an 8-bit value rotated right by 3 puts its old
    // bit 2 in the extra bit.
    Expression2 carryshift = new Subtract((Expression2)smallshift, 
        InstructionEmitter.constant(1L, (Expression2)smallshift));
    carryshift.addEqualTrait(bits2);
    carryshift = new BitTestExpr((Expression2)carryshift, bits2);
    carryshift.setBoolSize();
    // When the count is zero this picks the old extra bit, so the bit test at position -1 is never
    // the result.
    carryshift = new Ternary((Expression2)condition, bitout, carryshift);
    carryshift.setBoolSize();
    ConstructExpression exp = new ConstructExpression(builder.name(newValue, "newV"), 
        builder.name(carryshift, "newC"));
    exp.addEqualTrait(output);
    return exp;
  }
}
