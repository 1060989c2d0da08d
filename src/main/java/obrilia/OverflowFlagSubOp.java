package obrilia;

import java.util.List;

/**
 * True when p is false with x and y true, or p is true with x and y false.
 */
class OverflowFlagSubOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  OverflowFlagSubOp(OpBuilder builder) {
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
    // Example: p=false, x=true, y=true gives true.
    AndExpr and1 = new AndExpr(new NotExpr(p), x, y);
    // p=true, x=false, y=false gives true; all three false gives false.
    AndExpr and2 = new AndExpr(p, new NotExpr(x), new NotExpr(y));
    OrExpr or = new OrExpr(and1, and2);
    return or;
  }
}
