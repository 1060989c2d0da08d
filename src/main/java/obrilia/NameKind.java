package obrilia;

/**
 * The kinds of variables that the structuring makes up names for; each kind has its own prefix
 * from VariableNameGenerator.PREFIXES, in declaration order, followed by a running number.
 */
public enum NameKind {
   LOOP_VARIABLE_INITIAL_VALUE,
   LOOP_VARIABLE_BEFORE_UPDATE_VALUE,
   LOOP_VARIABLE_AFTER_UPDATE_VALUE,
   LOOP_EXIT_VARIANT;

   /**
    * The prefix is picked by ordinal, so reordering the constants changes every generated name.
    */
   public String format(int index) {
      return VariableNameGenerator.PREFIXES[ordinal()] + index;
   }
}
