/*
 * Binary node whose constant folding replaces two integer constants with the result of
 * BitVector.unsignedRemainder, the first operand being the dividend.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public class UnsignedModulo extends BinaryOp {
   public UnsignedModulo(Collection children) {
      super(children);
   }

   @Override
   protected Expression2 collapseNumbers(List numbers) {
      // Folding expects exactly two operands, in dividend then divisor order.
      assert numbers.size() == 2;

      IntConst dividend = (IntConst)numbers.get(0);
      IntConst divisor = (IntConst)numbers.get(1);
      return new IntConst(dividend.getNumber().unsignedRemainder(divisor.getNumber()));
   }

   @Override
   public String getKindName() {
      return "UMOD";
   }

   public UnsignedModulo(Expression2 left, Expression2 right) {
      super(left, right);
   }
}
