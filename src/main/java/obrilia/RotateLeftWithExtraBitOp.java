/*
 * Inlines a rotate left through an extra bit. It takes the extra bit, the value and the count, and
 * returns a pair of named results: the new value and the new extra bit, tied to the call site's
 * output.
 */
package obrilia;

import java.util.List;

class RotateLeftWithExtraBitOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;

  RotateLeftWithExtraBitOp(OpBuilder builder) {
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
    // This is the value's width in bits: a 4-byte value gives nb = 32.
    long nb = bits2.size.getSize() * 8;
    Expression2 smallshift = builder.mask(bits2, shift, nb);
    Expression2 mbits2 = builder.insertLeft(bitout, bits2, nb, smallshift);
    
    // a shift count of zero leaves value and carry unchanged
    CompareExpr condition = new CompareExpr(CondCode.EQUAL, InstructionEmitter.constant(0L, 
        (Expression2)smallshift), smallshift);
    condition.setBoolSize();
    Expression2 newValue = new Ternary((Expression2)condition, bits2, mbits2);
    newValue.addEqualTrait(mbits2);
    
    // The new extra bit is the last bit rotated out, at position nb - count. An 8-bit value
    // rotated by 3 leaves its old bit 5 there.
    Expression2 testpos = new Subtract(InstructionEmitter.constant(nb, 
        (Expression2)smallshift), smallshift);
    testpos.addEqualTrait(bits2);
    testpos =  new BitTestExpr((Expression2)testpos, bits2);
    testpos.setBoolSize();
    
    Expression2 carry = new Ternary((Expression2)condition, bitout, testpos);
    carry.setBoolSize();
    
    ConstructExpression exp = new ConstructExpression(builder.name(newValue, "newV"), 
        builder.name(carry, "newC"));
    exp.addEqualTrait(output);
    return exp;
  }
}
