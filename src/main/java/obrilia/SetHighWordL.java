/*
 * Builds a 4-byte expression that keeps the low 16 bits of a 4-byte value and puts a 2-byte
 * operand in the high 16 bits. The checks are plain throws gated on OpBuilder's assertion status.
 */
package obrilia;

import java.util.List;

class SetHighWordL implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  SetHighWordL(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    if (!$assertionsDisabled && args.size() != 2) {
      throw new AssertionError();
    }
    Expression2 a = (Expression2)args.get(0);
    Expression2 b = (Expression2)args.get(1);
    if (!$assertionsDisabled && a.size != TypeKind.Int4) {
      throw new AssertionError();
    }
    if (!$assertionsDisabled && b.size != TypeKind.Int2) {
      throw new AssertionError();
    }
    // 65535 keeps bits 0 to 15; after the 16-bit shift below, only b's own bits remain above them:
    // 0x12345678 with 0xABCD gives 0x5678 | 0xABCD0000 = 0xABCD5678.
    Expression2 ve = new AndExpression((Expression2)a, InstructionEmitter.constant(65535L, 4));
    ve.addSizeTrait2(4);
    Expression2 vh = new WidenExpression(b);
    vh.addSizeTrait2(4);
    ShiftLeft shifted = new ShiftLeft((Expression2)vh, InstructionEmitter.constant(16L, 4));
    shifted.addSizeTrait2(4);
    Expression2 res = new Or((Expression2)ve, (Expression2)shifted);
    res.addSizeTrait2(4);
    return (Expression2)res;
  }
}
