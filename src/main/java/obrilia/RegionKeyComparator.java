package obrilia;

import java.util.Comparator;

class RegionKeyComparator implements Comparator {
    /**
     * Orders by region count, then entry id, then exit id; 0 only when all three are equal.
     */
    public int compareRegionKeys(UnstructuredRegionSet lf1, UnstructuredRegionSet lf2) {
        if (lf1.regionIds.size() < lf2.regionIds.size()) {
            return -1;
        } else if (lf1.regionIds.size() > lf2.regionIds.size()) {
            return 1;
        } else if (lf1.entryId < lf2.entryId) {
            return -1;
        } else if (lf1.entryId > lf2.entryId) {
            return 1;
        } else if (lf1.exitId < lf2.exitId) {
            return -1;
        } else if (lf1.exitId > lf2.exitId) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        UnstructuredRegionSet lf1 = (UnstructuredRegionSet) arg0;
        UnstructuredRegionSet lf2 = (UnstructuredRegionSet) arg1;
        return compareRegionKeys(lf1, lf2);
    }

}
