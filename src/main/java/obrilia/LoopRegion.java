/*
 * Models a loop region around an inner loop region found by id in the region map, which supplies
 * the entry block, the exit block and the needsTransform answer. It starts in the PRELIMINARY
 * state with a zero count and null expressions. activate records the iteration count with the
 * initial, current and next expressions and moves to ACTIVE; setState can change the state
 * afterwards without touching those values.
 */
package obrilia;

import java.util.SortedSet;

public class LoopRegion extends Region {
    private long loopCount;
    private Expression2 initialExpr;
    private Expression2 currentExpr;
    private Expression2 nextExpr;
    private final int innerLoopId;
    private LoopState state;

    public LoopRegion(SortedSet outgoingEdges, BlockContainer regionMap, BlockContainer blockMap, int innerLoopId) {
        super(outgoingEdges, regionMap, blockMap);
        this.state = LoopState.PRELIMINARY;
        this.innerLoopId = innerLoopId;
    }

    /**
     * Overwrites all four values at once, so a second call replaces an earlier activation
     * completely.
     */
    public void activate(long loopCount, Expression2 initialExpr, Expression2 currentExpr, Expression2 nextExpr) {
        this.loopCount = loopCount;
        this.initialExpr = initialExpr;
        this.currentExpr = currentExpr;
        this.nextExpr = nextExpr;
        this.state = LoopState.ACTIVE;
    }

    public Expression2 getCurrentExpr() {
        return this.currentExpr;
    }

    @Override
    public BlockRegion getEntryBlock() {
        return ((Region)this.regionMap.getRegion(this.innerLoopId)).getEntryBlock();
    }

    @Override
    public BlockRegion getExitBlock() {
        return ((Region)this.regionMap.getRegion(this.innerLoopId)).getExitBlock();
    }

    @Override
    protected String describeContents() {
        return "state=" + this.state + ", innerLoop=" + this.innerLoopId + ", numLoops=" + this.loopCount + ", initialExp=" + this.initialExpr + ", currentExp=" + this.currentExpr + ", nextExp=" + this.nextExpr;
    }

    @Override
    public boolean needsTransform() {
        return ((Region)this.regionMap.getRegion(this.innerLoopId)).needsTransform();
    }

    public int getInnerLoopId() {
        return this.innerLoopId;
    }

    public LoopState getState() {
        return this.state;
    }

    public void setState(LoopState state) {
        this.state = state;
    }

    public long getLoopCount() {
        return this.loopCount;
    }

    public Expression2 getInitialExpr() {
        return this.initialExpr;
    }

    /**
     * Returns the same field as getCurrentExpr.
     */
    public Expression2 getCurrentExprValue() {
        return this.currentExpr;
    }

    public Expression2 getNextExpr() {
        return this.nextExpr;
    }
}
