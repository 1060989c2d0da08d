/*
 * Orders AddressFilter2 objects by name and then by order value; the raw compare casts both
 * arguments, so any other type throws ClassCastException.
 */
package obrilia;

import com.google.common.primitives.Ints;

import java.util.Comparator;

final class KeyedComparator implements Comparator {
    public int compareKeys(AddressFilter2 a, AddressFilter2 b) {
        int cmp = a.getName().compareTo(b.getName());
        if (cmp != 0) {
            return cmp;
        }
        // Ints.compare avoids the overflow that subtracting the two values could cause.
        return Ints.compare(a.getOrder(), b.getOrder());
    }

    @Override
    public int compare(Object o, Object o1) {
        return compareKeys((AddressFilter2) o, (AddressFilter2) o1);
    }
}
