/*
 * Expands a two-argument rotate-left builtin into masked shifts joined by an OR. It returns a pair
 * holding the rotated value and a bit test of that value. Both parts are named through the
 * builder, which is its only use.
 */
package obrilia;

import java.util.List;

class RotateLeftOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  RotateLeftOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    // The argument count is checked only when assertions are enabled for OpBuilder.
    if (!$assertionsDisabled && args.size() != 2) {
      throw new AssertionError();
    }
    Expression2 a = (Expression2)args.get(0);
    Expression2 b = (Expression2)args.get(1);
    long nbits = a.size.getSize()*8;
    // the rotation count is masked to the operand width
    Expression2 smallb = new AndExpression(InstructionEmitter.constant(nbits-1, b), b);
    smallb.addEqualTrait(b);
    
    Expression2 smallb2;
    // A masked count whose size differs from the value is zero-extended before the shifts.
    if (a.size == smallb.size) {
      smallb2 = smallb;
    } else {
      smallb2 = new UnsignedExtend(smallb);
      smallb2.addEqualTrait(a);
    }
    
    // For a 4-byte value nbits is 32, and a count of 35 masks to 3, so the result is (a << 3) | (a
    // >>> 29).
    Expression2 lefthalf = new Subtract(InstructionEmitter.constant(nbits, smallb2), smallb2);
    lefthalf.addEqualTrait(a);
    lefthalf = new UnsignedShiftRight(a, (Expression2)lefthalf);
    lefthalf.addEqualTrait(a);
    Expression2 righthalf = new ShiftLeft(a, (Expression2)smallb2);
    righthalf.addEqualTrait(a);
    
    Expression2 res = new Or((Expression2)righthalf, (Expression2)lefthalf);
    res.addEqualTrait(a);
    // Built from constant 0 and the result: it tests the lowest bit, which a left rotate fills
    // from the top bit.
    Expression2 bittest = new BitTestExpr(InstructionEmitter.constant(0, (Expression2)res), res);
    bittest.setBoolSize();
    ConstructExpression exp = new ConstructExpression(builder.name(res, "newV"), builder.name(bittest, "newC"));
    exp.addEqualTrait(output);
    return exp;
  }
}
