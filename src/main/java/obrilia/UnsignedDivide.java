/*
 * Binary node whose constant folding replaces two integer constants with the result of
 * BitVector.unsignedDivide; UnsignedShiftRight builds this node for constant shifts.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public class UnsignedDivide extends SimplifyingBinaryExpr {
   public UnsignedDivide(Collection children) {
      super(children);
   }

   @Override
   protected Expression2 collapseNumbers(List numbers) {
      // Folding expects exactly two operands, dividend first and divisor second; a zero divisor is
      // left to BitVector.
      assert numbers.size() == 2;

      IntConst dividend = (IntConst)numbers.get(0);
      IntConst divisor = (IntConst)numbers.get(1);
      return new IntConst(dividend.getNumber().unsignedDivide(divisor.getNumber()));
   }

   @Override
   public String getKindName() {
      return "UDIV";
   }

   public UnsignedDivide(Expression2 left, Expression2 right) {
      super(left, right);
   }
}
