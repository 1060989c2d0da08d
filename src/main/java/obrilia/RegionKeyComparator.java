/*
 * Orders UnstructuredRegionSet values by region count, then by primary, then by secondary. For
 * example, a set of two regions sorts before any set of three, whatever their primary values.
 */
package obrilia;

import java.util.Comparator;

class RegionKeyComparator implements Comparator {
    public int compareRegionKeys(UnstructuredRegionSet lf1, UnstructuredRegionSet lf2) {
        if (lf1.regions.size() < lf2.regions.size()) {
            return -1;
        } else if (lf1.regions.size() > lf2.regions.size()) {
            return 1;
        } else if (lf1.primary < lf2.primary) {
            return -1;
        } else if (lf1.primary > lf2.primary) {
            return 1;
        } else if (lf1.secondary < lf2.secondary) {
            return -1;
        } else if (lf1.secondary > lf2.secondary) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Casts both arguments, so a collection that mixes in other types throws ClassCastException.
     */
    @Override
    public int compare(Object arg0, Object arg1) {
        UnstructuredRegionSet lf1 = (UnstructuredRegionSet) arg0;
        UnstructuredRegionSet lf2 = (UnstructuredRegionSet) arg1;
        return compareRegionKeys(lf1, lf2);
    }

}
