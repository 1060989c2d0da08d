/*
 * Inlines a double-register right shift. The second operand is shifted right by the count, and the
 * low bits of the first operand enter at its top. For a 2-byte output, a masked count above 16
 * yields an undefined value.
 */
package obrilia;

import java.util.List;

class ShiftTwoRegsRightOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  ShiftTwoRegsRightOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    if (!$assertionsDisabled && args.size() != 3) {
      throw new AssertionError();
    }
    // Operand order differs from ShiftTwoRegsLeftOp: here the register that fills in comes first
    // and the shifted one second.
    Expression2 alow = (Expression2)args.get(0);
    Expression2 ahigh = (Expression2)args.get(1);
    Expression2 b = (Expression2)args.get(2);
    // Only the low 5 bits of the count are used, so 33 acts as 1. smallb feeds the mask and the
    // range check, and its extension smallb2 feeds the shifts.
    Expression2 smallb = new AndExpression(InstructionEmitter.constant(31L, b), b);
    smallb.addEqualTrait(b);
    Expression2 smallb2 = new UnsignedExtend(smallb);
    smallb2.addEqualTrait(output);
    long nbits = alow.size.getSize()*8;
    // alow is masked with lowBitsMask before the left shift by width minus count, so the kept bits
    // land just above the bits of ahigh shifted right by the count.
    Expression2 arest = builder.lowBitsMask(smallb, alow);
    alow = new AndExpression(alow, arest);
    alow.addEqualTrait(output);
    Expression2 sub = new Subtract(InstructionEmitter.constant(nbits, smallb2), smallb2);
    sub.addEqualTrait(output);
    // With 16 bits and count 4, alow moves left by 12 while ahigh moves right by 4, and the two
    // parts are joined by Or below.
    Expression2 shift = new ShiftLeft(alow, sub);
    shift.addEqualTrait(output);
    Expression2 ahigh2 = new UnsignedShiftRight(ahigh, smallb2);
    ahigh2.addEqualTrait(output);
    ahigh2 = new Or(ahigh2, shift);
    ahigh2.addEqualTrait(output);
    // for 16 bit results a count above 16 gives an undefined value
    if (output.size == TypeKind.Int2) {
      // Counts 17 to 31 yield undefined, and exactly 16 does not.
      CompareExpr overflow = new CompareExpr(CondCode.UNSIGNED_MORE, smallb, 
          InstructionEmitter.constant(16L, smallb));
      UndefinedExpression undefined = new UndefinedExpression();
      undefined.addEqualTrait(ahigh2);
      return new Ternary((Expression2)overflow, undefined, ahigh2);
    }
    return ahigh2;
  }
}
