/*
 * Shift node that, through ShiftOperation's hooks, turns a constant right shift into a division
 * and a full-width shift into zero.
 */
package obrilia;

import java.util.Collection;

public final class UnsignedShiftRight extends ShiftOperation {
   public UnsignedShiftRight(Collection children) {
      super(children);
      this.register();
   }

   // A constant right shift becomes an unsigned division by 2^shift.
   @Override
   protected Expression2 shiftValue(int shift, Expression2 operand) {
      // Builds 1 shifted left by shift at this node's size; for example, shift 3 gives divisor 8,
      // so x shifted right by 3 becomes x divided by 8.
      BitVector divisorValue = BitVector.of(this, 1L).shiftLeft(shift);
      IntConst divisor = new IntConst(divisorValue);
      divisor.addEqualTrait(operand);
      return new UnsignedDivide(operand, divisor);
   }

   @Override
   public String getKindName() {
      return "USHR";
   }

   @Override
   protected Expression2 fullShiftValue() {
      // The value ShiftOperation uses in its full-shift case: the constant 0 at this node's size.
      return InstructionEmitter.intConstFor(0L, this);
   }

   public UnsignedShiftRight(Expression2 left, Expression2 right) {
      super(left, right);
      this.register();
   }
}
