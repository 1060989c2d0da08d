/*
 * Single-operand, non-boolean widening node that simplifies in this order: it drops itself when
 * Context2 finds the operand already compatible, uses expandConditional's result when there is
 * one, turns a constant operand into an UnsignedExtend, and otherwise stays as it is.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class WidenExpression extends CompositeExpr {
   public WidenExpression(Collection children) {
      super(children);
      this.register();
   }

   @Override
   public String getKindName() {
      return "WIDEN";
   }

   @Override
   protected Expression2 simplifyImpl(List children) {
      Expression2 child = this.getChild(0);
      if (Context2.instance.isCompatible(this, child)) {
         return child;
      } else {
         Expression2 expanded = this.expandConditional();
         if (expanded != null) {
            return expanded;
         } else {
            if (child instanceof IntConst) {
               IntConst constant = (IntConst)child;
               // A constant reaching this point has to be narrower than this node. The new
               // UnsignedExtend gets this node's traits through addEqualTrait, and its own folding
               // then produces a constant at its size.
               assert child.size.getBits() < this.size.getBits();

               UnsignedExtend extended = new UnsignedExtend(constant);
               extended.addEqualTrait(this);
               return extended;
            } else {
               return this;
            }
         }
      }
   }

   @Override
   public ChildrenKind getChildrenKind() {
      return ChildrenKind.CHILDREN_NO_BOOLS;
   }

   @Override
   public ArityKind arity() {
      return ArityKind.EXACTLY_ONE;
   }

   public WidenExpression(Expression2 child) {
      super(child);
      this.register();
   }
}
