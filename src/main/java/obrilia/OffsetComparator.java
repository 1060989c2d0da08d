/*
 * Orders AddressRangeInput objects by range start and returns the difference narrowed to int, so
 * starts 0x20 and 0x10 give 16.
 */
package obrilia;

import java.util.Comparator;

final class OffsetComparator implements Comparator {
    public int compareOffsets(AddressRangeInput a, AddressRangeInput b) {
        return (int) (a.getRange().getStart() - b.getRange().getStart());
    }

    @Override
    public int compare(Object o, Object o1) {
        return compareOffsets((AddressRangeInput) o, (AddressRangeInput) o1);
    }
}
