/*
 * Inlines a carry flag as (x and y) or (not p and y), so the flag can only be set when y is set.
 */
package obrilia;

import java.util.List;

class CarryFlagSubOp implements BuiltinInliner {
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  CarryFlagSubOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    if (!$assertionsDisabled && args.size() != 3) {
      throw new AssertionError();
    }
    Expression2 p = (Expression2)args.get(0);
    Expression2 x = (Expression2)args.get(1);
    Expression2 y = (Expression2)args.get(2);
    AndExpr and1 = new AndExpr(x, y);
    AndExpr and2 = new AndExpr(new NotExpr(p), y);
    // For example, p=0 and y=1 give true whatever x is, while p=1 also needs x to be set.
    OrExpr or = new OrExpr(and1, and2);
    return or;
  }
}
