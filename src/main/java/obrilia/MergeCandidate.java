package obrilia;

import java.util.List;

/**
 * Several jumps of one block that go to the same target. The indices are read from the block's
 * current jumps on each call, so they follow the changes BoolOrMerger makes.
 */
public class MergeCandidate {
    private final GraphAnalyzer analyzer;
    public final int blockId;
    public final int target;

    public MergeCandidate(GraphAnalyzer analyzer, int blockId, int target) {
        this.analyzer = analyzer;
        this.blockId = blockId;
        this.target = target;
    }

    private List<BlockJump> jumps() {
        return ((BasicBlock) analyzer.graph.getBlock(blockId)).jumps;
    }

    /** Index of the first jump to the target. */
    public int startIndex() {
        List<BlockJump> jumps = jumps();
        for (int i = 0; i < jumps.size(); i++)
            if (jumps.get(i).getTarget() == target)
                return i;
        // Returns -1 once no jump of the block reaches the target.
        return -1;
    }

    /** Index of the last jump to the target. */
    public int endIndex() {
        List<BlockJump> jumps = jumps();
        for (int i = jumps.size() - 1; i >= 0; i--)
            if (jumps.get(i).getTarget() == target)
                return i;
        return -1;
    }

    public int runLength() {
        // Counts every jump from the first to the last target jump, including other jumps in
        // between. Target jumps at indices 1 and 4 give 4. With no target jump, -1 - (-1) + 1 = 1.
        return endIndex() - startIndex() + 1;
    }

    /**
     * The index of a jump to another block that directly precedes a jump to the target, after the
     * first jump to the target; -1 if the jumps to the target are consecutive.
     */
    public int nextBooleanIndex() {
        List<BlockJump> jumps = jumps();
        int start = startIndex();
        // The loop stops one short of the end because it reads i + 1. If start is -1, the scan
        // begins at index 0.
        for (int i = start + 1; i < jumps.size() - 1; i++)
            if (jumps.get(i).getTarget() != target && jumps.get(i + 1).getTarget() == target)
                return i;
        return -1;
    }

    /** True when other jumps lie between the jumps to the target. */
    public boolean isBoolean() {
        return nextBooleanIndex() >= 0;
    }

    @Override
    public String toString() {
        return "L" + blockId + "->L" + target;
    }
}
