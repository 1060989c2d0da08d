/*
 * Walks the assignments and keeps the source of the last one whose target equals the given
 * register, for VariableAnalyzer.findDefinition.
 */
package obrilia;

class DefinitionFinder extends ReferenceVisitor {
   Expression2 definition;
   private final Register variable;

   DefinitionFinder(Register variable) {
      super(false);
      this.variable = variable;
   }

   @Override
   protected void visitJump(Assignment assignment) {
      if (this.variable.equals(assignment.getTarget())) {
         this.definition = assignment.getSource();
      }

   }
}
