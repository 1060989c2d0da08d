/*
 * Inlines a carry flag as a boolean of three arguments: it is true when a and b are both set, or
 * when either is set while c is clear.
 */
package obrilia;

import java.util.List;

class CarryFlagAddOp implements BuiltinInliner {
  /**
   * Assertion checks follow OpBuilder's assertion setting, not this class's own.
   */
  private static final boolean $assertionsDisabled = !OpBuilder.class.desiredAssertionStatus();
  final OpBuilder builder;
  
  CarryFlagAddOp(OpBuilder builder) {
    this.builder = builder;
  }
  
  @Override
  public Expression2 apply(List args, Expression2 output) {
    if (!$assertionsDisabled && args.size() != 3) {
      throw new AssertionError();
    }
    Expression2 a = (Expression2)args.get(0);
    Expression2 b = (Expression2)args.get(1);
    Expression2 c = (Expression2)args.get(2);
    AndExpr and1 = new AndExpr(a, b);
    AndExpr and2 = new AndExpr(a, new NotExpr(c));
    AndExpr and3 = new AndExpr(b, new NotExpr(c));
    // For example, a=1, b=0, c=0 is true through the second term.
    OrExpr or = new OrExpr(and1, and2, and3);
    return or;
  }
}
