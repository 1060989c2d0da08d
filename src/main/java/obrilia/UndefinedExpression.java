/*
 * Operand-less atom printed as UNDEF. Any two instances match through matchesSameKind and share
 * one constant hash, so a copy made by copyAtom is interchangeable with the original.
 */
package obrilia;

public final class UndefinedExpression extends NullaryExpression {
   public UndefinedExpression() {
      this.register();
   }

   @Override
   public String getText() {
      return "UNDEF";
   }

   @Override
   public String getDisplayName() {
      return "EXP-UNDEF()";
   }

   @Override
   protected boolean matchesSameKind(Atom other) {
      return true;
   }

   @Override
   public int hashCode() {
      return 91817487;
   }

   @Override
   protected Expression2 copyAtom() {
      return new UndefinedExpression();
   }
}
