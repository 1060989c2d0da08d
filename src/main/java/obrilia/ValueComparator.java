package obrilia;

import java.util.Comparator;

/**
 * Orders index ranges by their symbol's location, as compareLocation defines it.
 */
final class ValueComparator implements Comparator {
    public int compareValues(JumpTableEntry a, JumpTableEntry b) {
        return a.getSymbol().compareLocation(b.getSymbol());
    }

    @Override
    public int compare(Object o, Object o1) {
        return compareValues((JumpTableEntry) o, (JumpTableEntry) o1);
    }
}
