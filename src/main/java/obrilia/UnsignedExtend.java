/*
 * Single-operand, non-boolean node that folds a constant operand into a constant of this node's
 * size through BitVector.extendTo and otherwise never simplifies. WidenExpression builds it for
 * constants narrower than the widened result.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class UnsignedExtend extends CompositeExpr {
   public UnsignedExtend(Collection children) {
      super(children);
      this.register();
   }

   @Override
   public String getKindName() {
      return "UNSIGNED_EXTEND";
   }

   @Override
   protected Expression2 simplifyImpl(List children) {
      // Returns itself unchanged, so the only simplification is the constant folding below.
      return this;
   }

   @Override
   protected Expression2 collapseNumbers(List numbers) {
      assert numbers.size() == 1;

      IntConst value = (IntConst)numbers.get(0);
      IntConst extended = new IntConst(value.getNumber().extendTo(this.size.getSize()));
      extended.addEqualTrait(this);
      return extended;
   }

   @Override
   public ChildrenKind getChildrenKind() {
      return ChildrenKind.CHILDREN_NO_BOOLS;
   }

   @Override
   public ArityKind arity() {
      return ArityKind.EXACTLY_ONE;
   }

   public UnsignedExtend(Expression2 child) {
      super(child);
      this.register();
   }
}
