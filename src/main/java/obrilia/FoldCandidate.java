package obrilia;

/**
 * A tail loop branch that may be folded into a counted loop (GraphAnalyzer.findFoldCandidates).
 */
public class FoldCandidate {
    /**
     * Id of the block ending in the branch; toString prints it as L followed by the id.
     */
    public final int blockId;
    /** The loop branch at the end of the block. */
    public final TailLoopBranch branch;
    /** The alteration of the counter inside the body. */
    public final Assignment feeder;
    /** The assignment that sets the compared bound from the counter. */
    public final Assignment second;
    /** The initialization of the counter. */
    public final Assignment first;

    public FoldCandidate(int blockId, TailLoopBranch branch, Assignment feeder, Assignment second, Assignment first) {
        this.blockId = blockId;
        this.branch = branch;
        this.feeder = feeder;
        this.second = second;
        this.first = first;
    }

    @Override
    public String toString() {
        // Prints first, branch and feeder; the second assignment does not appear.
        return "L" + blockId + "{" + first + "; " + branch + "; " + feeder + "}";
    }
}
