package obrilia;

/**
 * A named variable; two variables are equal exactly when their names match.
 */
public final class VariableExpression extends Atom implements AddressableExpression {
   private final String name;

   public VariableExpression(String name) {
      this.name = name;
      this.register();
   }

   @Override
   public String getText() {
      // The bare name; writeExterns uses it as the declared name.
      return this.name;
   }

   @Override
   public String getDisplayName() {
      return "VARIABLE(" + ExpressionPrinter.quote(this.name) + ')';
   }

   @Override
   protected boolean matchesSameKind(Atom other) {
      VariableExpression variable = (VariableExpression)other;
      // Comparing names here keeps equals consistent with hashCode.
      return this.name.equals(variable.name);
   }

   @Override
   public int hashCode() {
      return this.name.hashCode();
   }

   @Override
   protected Expression2 copyAtom() {
      return new VariableExpression(this.name);
   }

   public String getVariableName() {
      return this.name;
   }
}
