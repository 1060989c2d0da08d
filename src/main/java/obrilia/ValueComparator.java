package obrilia;

import java.util.Comparator;

/**
 * Orders index ranges by their symbol's location, as compareLocation defines it.
 */
final class ValueComparator implements Comparator {
    public int compareValues(IndexRange a, IndexRange b) {
        return a.getSymbol().compareLocation(b.getSymbol());
    }

    @Override
    public int compare(Object o, Object o1) {
        return compareValues((IndexRange) o, (IndexRange) o1);
    }
}
