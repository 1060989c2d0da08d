/*
 * Operand-less atom printed as TRASHED. Any two instances match through matchesSameKind and share
 * one constant hash, so a copy made by copyAtom is interchangeable with the original.
 */
package obrilia;

public final class TrashedExpression extends NullaryExpression {
   public TrashedExpression() {
      this.register();
   }

   @Override
   public String getText() {
      return "TRASHED";
   }

   @Override
   public String getDisplayName() {
      return "EXP-TRASHED()";
   }

   @Override
   protected boolean matchesSameKind(Atom other) {
      return true;
   }

   @Override
   public int hashCode() {
      return 11918127;
   }

   @Override
   protected Expression2 copyAtom() {
      return new TrashedExpression();
   }
}
