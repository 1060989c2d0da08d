package obrilia;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A set of regions with one entry and one exit region that does not form a structured region
 * (StructureAnalyzer.findUnstructuredSubsets).
 */
public class UnstructuredRegionSet {
    public final int entryId;
    public final int exitId;
    public final SortedSet<Integer> regionIds;
    /** The same values under the names RegionKeyComparator uses. */
    public final int primary;
    public final int secondary;
    public final SortedSet<Integer> regions;

    public UnstructuredRegionSet(int entryId, int exitId, SortedSet<Integer> regionIds) {
        this.entryId = entryId;
        this.exitId = exitId;
        // Copied, so later changes to the caller's set do not reach this one. TreeSet keeps the
        // given set's ordering.
        this.regionIds = new TreeSet<Integer>(regionIds);
        this.primary = entryId;
        this.secondary = exitId;
        // The same set object as regionIds, not a second copy.
        this.regions = this.regionIds;
    }

    @Override
    public String toString() {
        return "{" + entryId + "->" + exitId + " " + regionIds + "}";
    }
}
