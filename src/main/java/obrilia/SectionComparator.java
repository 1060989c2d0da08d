/*
 * Orders AddressRange objects by range start through the start difference narrowed to int; the end
 * plays no part.
 */
package obrilia;

import java.util.Comparator;

final class SectionComparator implements Comparator {
    public int compareSections(AddressRange a, AddressRange b) {
        return (int) (a.getRange().getStart() - b.getRange().getStart());
    }

    @Override
    public int compare(Object o, Object o1) {
        return compareSections((AddressRange) o, (AddressRange) o1);
    }
}
