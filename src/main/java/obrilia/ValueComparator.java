package obrilia;

import java.util.Comparator;

/**
 * Orders jump table entries by their address's location, as compareLocation defines it.
 */
final class ValueComparator implements Comparator {
    public int compareValues(JumpTableEntry a, JumpTableEntry b) {
        return a.getAddress().compareLocation(b.getAddress());
    }

    @Override
    public int compare(Object o, Object o1) {
        return compareValues((JumpTableEntry) o, (JumpTableEntry) o1);
    }
}
