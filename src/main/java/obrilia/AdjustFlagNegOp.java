/*
 * Inliner that reads one argument and builds a test of whether any of its low four bits is set.
 */
package obrilia;

import java.util.List;

class AdjustFlagNegOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  AdjustFlagNegOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    if (!$assertionsDisabled && args.size() != 1) {
      throw new AssertionError();
    }
    Expression2 a = (Expression2)args.get(0);
    // Masking with 15 keeps bits 0 to 3, so 0x30 gives 0 and the result is false, while 0x31 gives
    // true.
    AndExpression and = new AndExpression((Expression2)a, InstructionEmitter.constant(15L, 1));
    and.addSizeTrait2(1);
    Expression2 res = new CompareExpr(CondCode.NOT_EQUAL, and, InstructionEmitter.constant(0L, 1));
    return res;
  }
}
