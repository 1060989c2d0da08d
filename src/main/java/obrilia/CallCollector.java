/*
 * Collects, while blocks are walked, each assignment whose source is a phi, in visit order, into
 * calls for VariableAnalyzer.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

class CallCollector extends ReferenceVisitor {
   final List calls;

   CallCollector() {
      super(false);
      this.calls = new ArrayList();
   }

   @Override
   protected void visitJump(Assignment assignment) {
      if (assignment.getSource() instanceof Phi) {
         this.calls.add(assignment);
      }

   }
}
