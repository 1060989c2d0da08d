/*
 * Orders CodeAddressInput objects by their addresses and leaves the ordering rule to
 * Address.compareLocation; other argument types throw ClassCastException.
 */
package obrilia;

import java.util.Comparator;

final class PositionComparator implements Comparator {
    public int comparePositions(CodeAddressInput a, CodeAddressInput b) {
        return a.getAddress().compareLocation(b.getAddress());
    }

    @Override
    public int compare(Object o, Object o1) {
        return comparePositions((CodeAddressInput) o, (CodeAddressInput) o1);
    }
}
