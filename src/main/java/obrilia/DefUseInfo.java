/*
 * Records, for one register, where it is defined (left-hand statement occurrences), the value of
 * its first definition, and where it is read (statement or jump occurrences). VariableAnalyzer
 * creates one info at a register's first assignment, appends later definitions, then adds each
 * use. The single-definition accessors assert, when assertions are on, that exactly one definition
 * was seen. Equality and hashing go by the register alone, while ordering goes by the position of
 * each info's first definition.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

public final class DefUseInfo implements Comparable {
   public final Register variable;
   /**
    * The value of the first definition only; definitions added later through addDefinition leave
    * it unchanged.
    */
   private final Expression2 definition;
   private final List definitions;
   private final List uses = new ArrayList();
   /**
    * VariableAnalyzer.analyze sets this when the register is the single operand that
    * findReturnValue returns.
    */
   public boolean isResult;
   /**
    * True when assertions are off for this class, so each check below runs only when assertions
    * are enabled, for example with -ea.
    */
   private static final boolean assertionsDisabled = !DefUseInfo.class.desiredAssertionStatus();

   public DefUseInfo(Register variable, Expression2 definition, @Nonnull StatementExpressionOccurrence occurrence) {
      // A definition must be a left-hand occurrence; seeding the list with it here means
      // definitions is never empty, which getSingleDefinition and compareTo2 rely on.
      if (!assertionsDisabled && occurrence == null) {
         throw new AssertionError();
      } else if (!assertionsDisabled && !occurrence.inLhs) {
         throw new AssertionError();
      } else {
         this.variable = variable;
         this.definition = definition;
         this.definitions = new ArrayList();
         this.definitions.add(occurrence);
      }
   }

   public void addUse(OccurrenceBase occurrence) {
      // A use must not be a left-hand statement occurrence; jump occurrences are never checked and
      // always pass.
      if (occurrence instanceof StatementExpressionOccurrence && !assertionsDisabled && ((StatementExpressionOccurrence)occurrence).inLhs) {
         throw new AssertionError();
      } else {
         this.uses.add(occurrence);
      }
   }

   /**
    * Goes through getDefinitionValue, so with assertions on it fails for a register that has more
    * than one definition.
    */
   public boolean isDefinedByPhi() {
      Expression2 value = this.getDefinitionValue();
      return value instanceof Phi;
   }

   public int countUses() {
      int count = 0;

      OccurrenceBase occurrence;
      // Counts uses whose isRhsWithSideEffects() is true; countNonUses counts the others, so both
      // together equal the number of uses.
      for(Iterator iterator = this.uses.iterator(); iterator.hasNext(); count += occurrence.isRhsWithSideEffects() ? 1 : 0) {
         occurrence = (OccurrenceBase)iterator.next();
      }

      return count;
   }

   /**
    * The complement of countUses; jump occurrences always land here because their
    * isRhsWithSideEffects returns false.
    */
   public int countNonUses() {
      int count = 0;

      OccurrenceBase occurrence;
      for(Iterator iterator = this.uses.iterator(); iterator.hasNext(); count += occurrence.isRhsWithSideEffects() ? 0 : 1) {
         occurrence = (OccurrenceBase)iterator.next();
      }

      return count;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (other != null && this.getClass() == other.getClass()) {
         DefUseInfo info = (DefUseInfo)other;
         return this.variable.equals(info.variable);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return this.variable.hashCode();
   }

   /**
    * A new list, uses first and then definitions; changing it does not change this info.
    */
   public List allReferences() {
      ArrayList references = new ArrayList(this.uses);
      references.addAll(this.definitions);
      return references;
   }

   // Other names TripleOperands uses.
   public List items() {
      return this.allReferences();
   }

   public StatementExpressionOccurrence info() {
      return this.getSingleDefinition();
   }

   /**
    * A copy, so uses can only be added through addUse.
    */
   public List getUses() {
      return new ArrayList(this.uses);
   }

   /**
    * Appended after the constructor's occurrence, so definitions stay in the order
    * VariableAnalyzer scans blocks and statements.
    */
   public void addDefinition(StatementExpressionOccurrence occurrence) {
      this.definitions.add(occurrence);
   }

   /**
    * With assertions off and several definitions, this silently returns the first one.
    */
   public StatementExpressionOccurrence getSingleDefinition() {
      if (!assertionsDisabled && this.definitions.size() != 1) {
         throw new AssertionError("Have the definitions " + this.definitions + " for " + this.variable + " but expected exactly one definition.");
      } else {
         return (StatementExpressionOccurrence)this.definitions.get(0);
      }
   }

   public Expression2 getDefinitionValue() {
      if (!assertionsDisabled && this.definitions.size() != 1) {
         throw new AssertionError("Have the definitions " + this.definitions + " for " + this.variable + " but expected exactly one definition.");
      } else {
         return this.definition;
      }
   }

   /**
    * Compares the first definitions; for infos built by VariableAnalyzer that is the
    * earliest-scanned assignment of each register.
    */
   public int compareTo2(DefUseInfo other) {
      StatementExpressionOccurrence first = (StatementExpressionOccurrence)this.definitions.get(0);
      StatementExpressionOccurrence second = (StatementExpressionOccurrence)other.definitions.get(0);
      return first.compareOrder(second);
   }

   @Override
   public int compareTo(Object other) {
      return this.compareTo2((DefUseInfo)other);
   }
}
