/*
 * Operand-less atom printed as VOID. Any two instances match through matchesSameKind and share one
 * constant hash, so a copy made by copyAtom is interchangeable with the original.
 */
package obrilia;

public final class VoidExpression extends Atom {
   public VoidExpression() {
      this.register();
   }

   @Override
   public String getText() {
      return "VOID";
   }

   @Override
   public String getDisplayName() {
      return "EXP-VOID()";
   }

   @Override
   protected boolean matchesSameKind(Atom other) {
      return true;
   }

   @Override
   public int hashCode() {
      return 9187487;
   }

   @Override
   protected Expression2 copyAtom() {
      return new VoidExpression();
   }
}
