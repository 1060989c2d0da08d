/*
 * Models a region made of a start region and a join region, both named by ids and looked up in the
 * shared region map. Its entry block is the start region's entry and its exit block is the join
 * region's exit, so each lookup goes through two levels of regions. The regionIds array is held as
 * passed and handed back unchanged, and needsTransform always answers true.
 */
package obrilia;

import java.util.SortedSet;

public class BranchRegion extends Region {
    private final int startRegionId;
    private final int joinRegionId;
    private final int[] regionIds;

    public BranchRegion(SortedSet outgoingEdges, BlockContainer regionMap, BlockContainer blockMap, int startRegionId, int joinRegionId, int[] regionIds) {
        super(outgoingEdges, regionMap, blockMap);
        this.startRegionId = startRegionId;
        this.joinRegionId = joinRegionId;
        this.regionIds = regionIds;
    }

    public int[] getRegionIds() {
        return this.regionIds;
    }

    @Override
    public BlockRegion getEntryBlock() {
        return ((Region)this.regionMap.getRegion(this.startRegionId)).getEntryBlock();
    }

    @Override
    public BlockRegion getExitBlock() {
        return ((Region)this.regionMap.getRegion(this.joinRegionId)).getExitBlock();
    }

    @Override
    protected String describeContents() {
        return "startRegionId=" + this.startRegionId + ", joinRegionId=" + this.joinRegionId;
    }

    public int getStartRegionId() {
        return this.startRegionId;
    }

    public int getJoinRegionId() {
        return this.joinRegionId;
    }

    @Override
    public boolean needsTransform() {
        return true;
    }
}
