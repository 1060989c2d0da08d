/*
 * Builds def-use information and named variables for a block graph that holds phi assignments.
 * analyze first records every register's definitions from assignments, then every register read in
 * statements and jumps, then gathers the phi assignments and the single returned operand. The
 * return register's info is flagged, and phi assignments linked through shared registers are
 * merged into groups, named and turned into VariableSets. The result bundles the per-register map
 * with those variable sets.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VariableAnalyzer {
   private final BlockContainer graph;

   public VariableAnalyzer(BlockContainer graph) {
      this.graph = graph;
   }

   /**
    * Order matters: recordUses asserts that each register it meets already has an info, so
    * collectDefinitions runs first; more than one returned operand makes findReturnValue throw.
    */
   public ValueIndex analyze() {
      Map infos = this.collectDefinitions();
      this.recordUses(infos);
      List assignments = this.collectAssignments();
      Expression2 returnValue = this.findReturnValue();
      // Only a register return value flags an info; any other expression flags nothing, and a
      // register that has no definition is skipped.
      if (returnValue instanceof Register) {
         Register register = (Register)returnValue;
         if (infos.containsKey(register)) {
            ((DefUseInfo)infos.get(register)).isResult = true;
         }
      }

      Set variables = this.buildWebs(assignments, returnValue);
      return new ValueIndex(infos, variables);
   }

   /**
    * Records each register a statement reads as a statement occurrence, and each register a jump
    * reads as a jump occurrence, with the block index and the position inside that block. The
    * outer loop ends after one pass, once every block is done.
    */
   private void recordUses(Map infos) {
      Iterator blockIterator = this.graph.getBlocks().iterator();

      while(true) {
         while(blockIterator.hasNext()) {
            BasicBlock block = (BasicBlock)blockIterator.next();
            int size = block.statements.size();

            int index;
            for(index = 0; index < size; ++index) {
               Statement statement = (Statement)block.statements.get(index);
               CollectingVisitor visitor = new CollectingVisitor();
               visitor.visitInstruction(statement);
               Iterator refIterator = visitor.getDataRefSet().iterator();

               while(refIterator.hasNext()) {
                  Expression2 expression = (Expression2)refIterator.next();
                  if (expression instanceof Register) {
                     Register register = (Register)expression;

                     // With assertions on, a register that is read but never assigned stops the
                     // analysis here; with them off, get returns null and the addUse call below
                     // throws.
                     assert infos.containsKey(register) : "Don't know about " + register + " have information about " + infos.keySet();

                     DefUseInfo info = (DefUseInfo)infos.get(register);
                     info.addUse(new StatementExpressionOccurrence(block.index, index, statement, false, true));
                  }
               }
            }

            size = block.jumps.size();

            for(index = 0; index < size; ++index) {
               BlockJump jump = (BlockJump)block.jumps.get(index);
               CollectingVisitor visitor = new CollectingVisitor();
               visitor.visitReference(jump);
               Iterator refIterator = visitor.getDataRefSet().iterator();

               while(refIterator.hasNext()) {
                  Expression2 expression = (Expression2)refIterator.next();
                  if (expression instanceof Register) {
                     Register register = (Register)expression;

                     assert infos.containsKey(register) : "Can not find information about " + expression + " in '" + jump + "' which belongs to block " + block.index;

                     DefUseInfo info = (DefUseInfo)infos.get(register);
                     info.addUse(new JumpExpressionOccurrence(block.index, index, jump));
                  }
               }
            }
         }

         return;
      }
   }

   /**
    * Walks blocks and statements in order, creating an info at a register's first assignment and
    * appending later ones, so the map order and each info's definition order both follow scanning
    * order; the LinkedHashMap keeps that order for the caller.
    */
   private Map collectDefinitions() {
      HashMap infos = new LinkedHashMap();
      Iterator blockIterator = this.graph.getBlocks().iterator();

      while(blockIterator.hasNext()) {
         BasicBlock block = (BasicBlock)blockIterator.next();

         for(int index = 0; index < block.statements.size(); ++index) {
            Statement statement = (Statement)block.statements.get(index);
            if (statement instanceof Assignment) {
               Assignment assignment = (Assignment)statement;
               Register target = assignment.getTarget();
               // Assignments without a register target define nothing here.
               if (target != null) {
                  DefUseInfo info = (DefUseInfo)infos.get(target);
                  StatementExpressionOccurrence occurrence = new StatementExpressionOccurrence(block.getIndex(), index, statement, true, false);
                  if (info == null) {
                     DefUseInfo newInfo = new DefUseInfo(target, assignment.getValue(), occurrence);
                     infos.put(target, newInfo);
                  } else {
                     info.addDefinition(occurrence);
                  }
               }
            }
         }
      }

      return infos;
   }

   // Groups phi assignments that share operands into one variable; the one holding the return value is named "result".
   private Set buildWebs(List assignments, Expression2 returnValue) {
      LinkedHashSet webs = new LinkedHashSet();
      HashMap webByExpression = new HashMap();
      Iterator assignmentIterator = assignments.iterator();

      while(assignmentIterator.hasNext()) {
         Assignment assignment = (Assignment)assignmentIterator.next();
         Phi phi = (Phi)assignment.getValue();
         // A phi joins an existing group if its target or any of its operands is already mapped;
         // the other groups it links are merged into that one below.
         DefUseCollector web = (DefUseCollector)webByExpression.get(assignment.getTarget());
         if (web == null) {
            for(int index = 0; index < phi.childCount(); ++index) {
               web = (DefUseCollector)webByExpression.get(phi.getChild(index));
               if (web != null) {
                  break;
               }
            }
         }

         if (web == null) {
            web = new DefUseCollector(this);
            webs.add(web);
         }

         // The target and every operand are checked; each other group found is folded into this
         // one, and every map entry that pointed to it is redirected, so each expression maps to
         // one live group. For example, a = phi(x, y) and then b = phi(y, z) share y, so b joins
         // a's group, and if z already had a group of its own, that group merges in too.
         ArrayList linked = new ArrayList(phi.getChildren());
         linked.add(assignment.getTarget());
         Iterator linkedIterator = linked.iterator();

         while(linkedIterator.hasNext()) {
            DefUseCollector other = (DefUseCollector)webByExpression.get(linkedIterator.next());
            if (other != null && other != web) {
               web.defs.addAll(other.defs);
               // A merged group that held the return value passes that mark on.
               web.changed |= other.changed;
               webs.remove(other);
               Iterator entryIterator = webByExpression.entrySet().iterator();

               while(entryIterator.hasNext()) {
                  Map.Entry entry = (Map.Entry)entryIterator.next();
                  if (entry.getValue() == other) {
                     entry.setValue(web);
                  }
               }
            }
         }

         // Here changed marks the group that holds the return value.
         web.defs.add(assignment);
         if (returnValue != null && assignment.getTarget().equals(returnValue)) {
            web.changed = true;
         }

         // Mapping the target and operands after the merge lets later phis find this group through
         // any of them.
         webByExpression.put(assignment.getTarget(), web);
         Iterator childIterator = phi.getChildren().iterator();

         while(childIterator.hasNext()) {
            Expression2 child = (Expression2)childIterator.next();
            webByExpression.put(child, web);
         }
      }

      int resultCount = 0;
      Iterator countIterator = webs.iterator();

      while(countIterator.hasNext()) {
         DefUseCollector web = (DefUseCollector)countIterator.next();
         if (web.changed) {
            ++resultCount;
         }
      }

      // At most one group may hold the return value; this is checked only with assertions on.
      assert resultCount < 2;

      // Names follow group creation order, and the result group does not advance the counter; for
      // example, groups [g1, result, g3] are named var1, result, var2.
      int nextIndex = 1;
      Iterator nameIterator = webs.iterator();

      while(nameIterator.hasNext()) {
         DefUseCollector web = (DefUseCollector)nameIterator.next();
         if (web.changed) {
            web.name = "result";
         } else {
            web.name = "var" + nextIndex;
            ++nextIndex;
         }
      }

      return this.buildVariables(webs);
   }

   /**
    * Splits each group's uses into three sets through classifyUses and wraps them with the group's
    * name, keeping group order.
    */
   private Set buildVariables(Set webs) {
      LinkedHashSet variables = new LinkedHashSet();
      Iterator iterator = webs.iterator();

      while(iterator.hasNext()) {
         DefUseCollector web = (DefUseCollector)iterator.next();
         HashSet first = new HashSet();
         HashSet second = new HashSet();
         HashSet third = new HashSet();
         web.classifyUses(first, second, third);
         variables.add(new VariableSet(web.name, first, second, third));
      }

      return variables;
   }

   /**
    * The phi assignments in visit order, as CallCollector gathers them.
    */
   private List collectAssignments() {
      CallCollector collector = new CallCollector();
      collector.visitBlocks(this.graph);
      return collector.calls;
   }

   /**
    * Returns null when no operand instruction carries an operand, that operand when exactly one
    * does, and throws when more than one does.
    */
   private Expression2 findReturnValue() {
      ReturnCollector collector = new ReturnCollector();
      collector.visitBlocks(this.graph);
      if (collector.returnValues.isEmpty()) {
         return null;
      } else if (collector.returnValues.size() == 1) {
         return (Expression2)collector.returnValues.get(0);
      } else {
         throw new RuntimeException("Multiple returns " + collector.returnValues);
      }
   }

   /**
    * Returns the source of the last assignment that targets the register; for a register with no
    * assignment it returns null, which the assert catches only with assertions on.
    */
   Expression2 findDefinition(Register register) {
      DefinitionFinder finder = new DefinitionFinder(register);
      finder.visitBlocks(this.graph);

      assert finder.definition != null;

      return finder.definition;
   }
}
