/*
 * Inlines a double-register left shift. The first register is shifted left by the count, and the
 * top bits of the second register fill its vacated low bits. For a 2-byte output, a masked count
 * above 16 makes the result undefined.
 */
package obrilia;

import java.util.List;

class ShiftTwoRegsLeftOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  ShiftTwoRegsLeftOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    if (!$assertionsDisabled && args.size() != 3) {
      throw new AssertionError();
    }
    Expression2 ahigh = (Expression2)args.get(0);
    Expression2 alow = (Expression2)args.get(1);
    Expression2 b = (Expression2)args.get(2);
    // The count is cut to its low 5 bits, so 35 acts as 3. The unextended smallb feeds lowBitsMask
    // and the 16-bit check, while smallb2 drives the shifts.
    Expression2 smallb = new AndExpression(InstructionEmitter.constant(31L, b), b);
    smallb.addEqualTrait(b);
    Expression2 smallb2 = new UnsignedExtend(smallb);
    smallb2.addEqualTrait(output);
    // The width of ahigh in bits; a size whose getSize is 2 gives 16.
    long nbits = ahigh.size.getSize()*8;
    Expression2 arest = builder.lowBitsMask(smallb, ahigh);
    Expression2 sub = new Subtract(InstructionEmitter.constant(nbits, smallb2), smallb2);
    sub.addEqualTrait(output);
    // Shifting alow right by width minus count brings its top count bits down: with 16 bits and
    // count 4, alow >>> 12.
    Expression2 ellog = new UnsignedShiftRight(alow, sub);
    ellog.addEqualTrait(output);
    ellog = new AndExpression(ellog, arest);
    ellog.addEqualTrait(output);
    Expression2 shift = new ShiftLeft(ahigh, smallb2);
    shift.addEqualTrait(output);
    shift = new Or(ellog, shift);
    shift.addEqualTrait(output);
    // for 16 bit results a count above 16 gives an undefined value
    if (output.size == TypeKind.Int2) {
      // Only counts 17 to 31 are undefined: b = 20 gives undefined, while b = 16 and b = 36
      // (masked to 4) give the Or expression.
      CompareExpr overflow = new CompareExpr(CondCode.UNSIGNED_MORE, smallb, 
          InstructionEmitter.constant(16L, smallb));
      UndefinedExpression undefined = new UndefinedExpression();
      undefined.addEqualTrait(shift);
      return new Ternary((Expression2)overflow, undefined, shift);
    }
    return shift;
  }
}
