/*
 * Region holding an entry ID, an exit ID and a sorted set of member IDs; entry and exit blocks
 * come from resolving those two IDs in the region container and asking that region, while the
 * member set is only stored, returned and printed.
 */
package obrilia;

import java.util.SortedSet;

/**
 * A region that groups several regions, given by their IDs, with an
 * entry region and an exit region.
 */
public class SpanRegion extends Region {
    private final int entryId;
    private final int exitId;
    private final SortedSet regionIds;

    public SpanRegion(SortedSet outgoingEdges, BlockContainer regionMap, BlockContainer blockMap, int entryId, int exitId, SortedSet regionIds) {
        super(outgoingEdges, regionMap, blockMap);
        this.entryId = entryId;
        this.exitId = exitId;
        this.regionIds = regionIds;
    }

    public SortedSet getRegionIds() {
        return regionIds;
    }

    @Override
    public BlockRegion getEntryBlock() {
        return ((Region) regionMap.getBlock(entryId)).getEntryBlock();
    }

    @Override
    public BlockRegion getExitBlock() {
        return ((Region) regionMap.getBlock(exitId)).getExitBlock();
    }

    @Override
    protected String describeContents() {
        return String.format("entry=%d, exit=%d, regions=%s", entryId, exitId, regionIds);
    }

    /**
     * Always reports that a transform is needed, without looking at the members, unlike
     * SequenceRegion.
     */
    @Override
    public boolean needsTransform() {
        return true;
    }

    public int getEntryId() {
        return entryId;
    }

    public int getExitId() {
        return exitId;
    }
}
