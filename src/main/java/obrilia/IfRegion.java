/*
 * Models a region built from an if region and a tail loop region, both found by id in the region
 * map. The entry and exit blocks are both taken from the if region, while needsTransform is true
 * when either child region needs a transform.
 */
package obrilia;

import java.util.SortedSet;

public class IfRegion extends Region {
    private final int ifId;
    private final int tailLoopId;

    public IfRegion(SortedSet outgoingEdges, BlockContainer regionMap, BlockContainer blockMap, int ifId, int tailLoopId) {
        super(outgoingEdges, regionMap, blockMap);
        this.ifId = ifId;
        this.tailLoopId = tailLoopId;
    }

    @Override
    public BlockRegion getEntryBlock() {
        return ((Region)this.regionMap.getRegion(this.ifId)).getEntryBlock();
    }

    @Override
    public BlockRegion getExitBlock() {
        return ((Region)this.regionMap.getRegion(this.ifId)).getExitBlock();
    }

    @Override
    protected String describeContents() {
        return "if=" + this.ifId + ", tailLoop=" + this.tailLoopId;
    }

    @Override
    public boolean needsTransform() {
        return ((Region)this.regionMap.getRegion(this.ifId)).needsTransform() || ((Region)this.regionMap.getRegion(this.tailLoopId)).needsTransform();
    }

    public int getIfId() {
        return this.ifId;
    }

    public int getTailLoopId() {
        return this.tailLoopId;
    }
}
