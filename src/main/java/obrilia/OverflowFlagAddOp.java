package obrilia;

import java.util.List;

/**
 * True when p and x are true with y false, or all three are inverted.
 */
class OverflowFlagAddOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  OverflowFlagAddOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    // The argument count is checked only when assertions are enabled for OpBuilder.
    if (!$assertionsDisabled && args.size() != 3) {
      throw new AssertionError();
    }
    Expression2 p = (Expression2)args.get(0);
    Expression2 x = (Expression2)args.get(1);
    Expression2 y = (Expression2)args.get(2);
    // Example: p=true, x=true, y=false gives true; all three true gives false.
    AndExpr and1 = new AndExpr(p, x, new NotExpr(y));
    // p=false, x=false, y=true also gives true.
    AndExpr and2 = new AndExpr(new NotExpr(p), new NotExpr(x), y);
    OrExpr or = new OrExpr(and1, and2);
    return or;
  }
}
