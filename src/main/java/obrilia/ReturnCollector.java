/*
 * Walks statements and gathers the non-null operand of each operand instruction, in visit order;
 * VariableAnalyzer.findReturnValue expects at most one.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

class ReturnCollector extends ReferenceVisitor {
   final List returnValues = new ArrayList();

   ReturnCollector() {
      super(false);
   }

   @Override
   public void visitInstruction(Statement statement) {
      if (statement instanceof OperandInstruction) {
         OperandInstruction instruction = (OperandInstruction)statement;
         // Instructions without an operand add nothing.
         if (instruction.getOperand() != null) {
            this.returnValues.add(instruction.getOperand());
         }

      }
   }
}
