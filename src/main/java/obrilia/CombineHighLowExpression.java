/*
 * Expression node that joins a high and a low integer part into one wider value. simplifyImpl
 * leaves the node unchanged. collapseNumbers folds two constant children by shifting the high
 * value left by its own width in bits and ORing in the low value.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public class CombineHighLowExpression extends CompositeExpr {

  public CombineHighLowExpression(Collection childNodes) {
    super(childNodes);
    register();
  }

  public CombineHighLowExpression(Expression2 high, Expression2 low) {
    super(high, low);
    register();
  }

  @Override
  protected Expression2 simplifyImpl(List newChildren) {
    return this;
  }

  @Override
  public ChildrenKind getChildrenKind() {
    return ChildrenKind.CHILDREN_NO_BOOLS;
  }

  @Override
  public ArityKind arity() {
    return ArityKind.EXACTLY_TWO;
  }

  @Override
  public String getKindName() {
    return "COMBINE_HIGH_LOW";
  }

  @Override
  protected Expression2 collapseNumbers(List newChildren) {
    assert newChildren.size() == 2;
    IntConst high = (IntConst) newChildren.get(0);
    IntConst low = (IntConst) newChildren.get(1);
    // Example: one-byte constants high 0x12 and low 0x34 give 0x12 shifted left 8 bits, which is
    // 0x1200, ORed with 0x34, which gives 0x1234.
    BitVector result = high
        .getNumber()
        .extend()
        .shiftLeft(high.size.getBytes() * 8)
        .or(low.getNumber().extend());
    return new IntConst(result);
  }
}
