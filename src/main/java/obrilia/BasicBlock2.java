package obrilia;

import java.util.BitSet;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Equality, hashing and ordering use only the index, so indices must be unique among blocks of one
 * class.
 */
public abstract class BasicBlock2 implements Comparable {
    public final int index;
    /** The same value as index. */
    public final int id;
    /**
     * Holds the indices of the blocks this block jumps to, which is what jumpsTo looks up.
     */
    public SortedSet<Integer> successors = new TreeSet<Integer>();
    /** Holds the indices of the blocks that jump to this block. */
    public final SortedSet<Integer> predecessors = new TreeSet<Integer>();
    /** The blocks reached from this block over successors, filled by ReachabilityAnalyzer. */
    public BitSet reachedBlocks;
    /** The blocks this block is reached from over predecessors, filled by ReachabilityAnalyzer. */
    public BitSet reachingBlocks;

    protected BasicBlock2(int index) {
        this.index = index;
        this.id = index;
    }

    public int getId() {
        return this.index;
    }

    public int getIndex() {
        return this.index;
    }

    public abstract void finish();

    public abstract void visit(BlockContainer container);

    /** Whether a reachability walk may start at this block. */
    public boolean isValidEntry() {
        return true;
    }

    /** Whether other blocks may jump to this block. */
    public boolean isIndependent() {
        return true;
    }

    public boolean canMerge() {
        return true;
    }

    public boolean canRemove() {
        return true;
    }

    public int positionRelativeTo(BasicBlock2 other) {
        return compareByIndex(other);
    }

    public int compareByIndex(BasicBlock2 other) {
        // Subtracting indices is safe from overflow only while indices stay non-negative.
        return this.index - other.index;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj != null && this.getClass() == obj.getClass()) {
            BasicBlock2 other = (BasicBlock2)obj;
            return this.index == other.index;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.index;
    }

    public void emitLabel(CodeWriter writer) {
        writer.printlnIndented(0, "L" + this.index + ':');
    }

    public abstract SortedSet getSuccessors();

    /** The blocks reached from this block, valid after a ReachabilityAnalyzer run. */
    public SortedSet getReachedBlocks() {
        // Before reachability is computed reachedBlocks is null and an empty set is returned;
        // getReachingBlocks has no such guard.
        return (SortedSet)(this.reachedBlocks == null?new TreeSet():this.toSortedSet(this.reachedBlocks));
    }

    public SortedSet getReachingBlocks() {
        return this.toSortedSet(this.reachingBlocks);
    }

    private SortedSet toSortedSet(BitSet in) {
        SortedSet out = new TreeSet();

        for(int i = in.nextSetBit(0); i >= 0; i = in.nextSetBit(i + 1)) {
            out.add(Integer.valueOf(i));
        }

        return out;
    }

    public boolean isReachable() {
        // Block 0 is the entry and always counts as reachable; any other block counts only if it
        // has predecessors.
        return this.index == 0 || !this.predecessors.isEmpty();
    }

    public abstract void emitBody(CodeWriter writer, BlockContainer container);

    public abstract void emitTail(CodeWriter writer, BlockContainer container);

    public boolean jumpsTo(BasicBlock2 other) {
        return this.successors.contains(Integer.valueOf(other.index));
    }

    @Override
    public int compareTo(Object obj) {
        return this.compareByIndex((BasicBlock2)obj);
    }
}
