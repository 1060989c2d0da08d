/*
 * Inliner that reads exactly three arguments p, q and s and builds the XOR of bit test 4 on each.
 */
package obrilia;

import java.util.List;

class AdjustFlagAddSubOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  AdjustFlagAddSubOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    // The size check runs only when assertions are enabled for OpBuilder's class.
    if (!$assertionsDisabled && args.size() != 3) {
      throw new AssertionError();
    }
    Expression2 p = (Expression2)args.get(0);
    Expression2 q = (Expression2)args.get(1);
    Expression2 s = (Expression2)args.get(2);
    Expression2 ptest = new BitTestExpr(InstructionEmitter.constant(4L, 1), p);
    Expression2 qtest = new BitTestExpr(InstructionEmitter.constant(4L, 1), q);
    Expression2 stest = new BitTestExpr(InstructionEmitter.constant(4L, 1), s);
    ptest.setBoolSize();
    qtest.setBoolSize();
    stest.setBoolSize();
    // The result is true when an odd number of p, q and s have bit 4 set: 0x10, 0x00, 0x00 gives
    // true.
    XorExpr and = new XorExpr(ptest, qtest, stest);
    return and;
  }
}
