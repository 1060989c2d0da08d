/*
 * Region made of an ordered list of region IDs resolved through the region container: its entry
 * block is the entry block of the first listed region, its exit block is the exit block of the
 * last, and it needs a transform when any member does.
 */
package obrilia;

import java.util.List;
import java.util.SortedSet;

/**
 * Represent a list of consecutive region IDs.
 */
public class SequenceRegion extends Region {
    final List regionIds;

    public SequenceRegion(SortedSet outgoingEdges, BlockContainer regionContainer, BlockContainer blockContainer, int... regionIds) {
        super(outgoingEdges, regionContainer, blockContainer);
        // Entry and exit lookups index this list directly, so an empty ID list makes them throw
        // IndexOutOfBoundsException.
        this.regionIds = FileUtils.intsToList(regionIds);
    }

    @Override
    public BlockRegion getEntryBlock() {
        Integer val = (Integer) regionIds.get(0);
        return ((Region) regionMap.getBlock(val)).getEntryBlock();
    }

    @Override
    public BlockRegion getExitBlock() {
        Integer val = (Integer) regionIds.get(regionIds.size() - 1);
        return ((Region) regionMap.getBlock(val)).getExitBlock();
    }

    @Override
    protected String describeContents() {
        return "regionIds=" + regionIds + "";
    }

    @Override
    public boolean needsTransform() {
        // Stops at the first member that needs a transform; an empty list yields false.
        for (Object object : regionIds) {
            int id = (Integer) object;
            if (((Region) regionMap.getBlock(id)).needsTransform()) {
                return true;
            }
        }
        return false;
    }

    public List getRegionIds() {
        return regionIds;
    }
}
