/*
 * Associative node whose apply combines two integer constants with BitVector.multiply2, one pair
 * at a time.
 */
package obrilia;

import java.util.Collection;

public class UnsignedMultiply extends AssociativeOp {
   public UnsignedMultiply(Collection children) {
      super(children);
   }

   @Override
   public String getKindName() {
      return "UMULT";
   }

   @Override
   public Expression apply(Expression left, Expression right) {
      // Both arguments have to be IntConst, or these casts throw.
      BitVector leftValue = ((IntConst)left).getNumber();
      BitVector rightValue = ((IntConst)right).getNumber();
      return new IntConst(leftValue.multiply2(rightValue));
   }

   public UnsignedMultiply(Expression2 left, Expression2 right) {
      super(left, right);
   }
}
