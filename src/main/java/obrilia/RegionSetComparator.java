/*
 * Orders LoopRegion3 values by chain size, then by the chain's string form.
 */
package obrilia;

import java.util.Comparator;

class RegionSetComparator implements Comparator {
    public int compareRegionSets(LoopRegion3 lf1, LoopRegion3 lf2) {
        if (lf1.chain.size() < lf2.chain.size()) {
            return -1;
        } else if (lf1.chain.size() > lf2.chain.size()) {
            return 1;
        }
        // The comparison is on text, not numbers, so among equal-size chains one printing as [10]
        // sorts before one printing as [9].
        String key1 = String.valueOf(lf1.chain);
        String key2 = String.valueOf(lf2.chain);
        return key1.compareTo(key2);
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        LoopRegion3 lf1 = (LoopRegion3) arg0;
        LoopRegion3 lf2 = (LoopRegion3) arg1;
        return compareRegionSets(lf1, lf2);
    }

}
