/*
 * Hands out names per kind from counters that start at 0 for every NameKind. Each call formats the
 * current count through the kind and then increments it, so the first two calls for one kind
 * format 0 and 1, and each kind counts on its own.
 */
package obrilia;

import java.util.EnumMap;
import java.util.Map;

public class VariableNameGenerator {
   private final Map nextIndexByType;
   final static String[] PREFIXES = new String[]{"i", "j", "k", "m"};

   private Map createCounters() {
      EnumMap counters = new EnumMap(NameKind.class);
      NameKind[] kinds;
      int count = (kinds = NameKind.values()).length;

      for(int index = 0; index < count; ++index) {
         NameKind kind = kinds[index];
         counters.put(kind, 0);
      }

      return counters;
   }

   public String nextName(NameKind kind) {
      int nextIndex = ((Integer)this.nextIndexByType.get(kind)).intValue();
      this.nextIndexByType.put(kind, nextIndex + 1);
      return kind.format(nextIndex);
   }

   public VariableNameGenerator() {
      this.nextIndexByType = this.createCounters();
   }
}
