package obrilia;

/**
 * A block that may be duplicated into its callers (GraphAnalyzer.findCandidates).
 */
public class Candidate {
    public final int blockId;
    /** Number of statements of the block. */
    public final int blockSize;
    /** Number of blocks that jump to it. */
    public final int callCount;

    public Candidate(int blockId, int blockSize, int callCount) {
        this.blockId = blockId;
        this.blockSize = blockSize;
        this.callCount = callCount;
    }

    @Override
    public String toString() {
        // Block 5 with 12 statements and 3 callers prints as "L5(size=12, callers=3)".
        return "L" + blockId + "(size=" + blockSize + ", callers=" + callCount + ")";
    }
}
