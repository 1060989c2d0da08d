package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A natural loop found by InductionAnalyzer from a back edge latch -> header.
 */
public class Loop {
    public final int header;
    public final int latch;
    /** All blocks of the loop: the header and every block that reaches the latch without passing it. */
    public Set body = new TreeSet();
    /** The blocks on the dominator chain from the latch up to the header, without nested loops. */
    public Set<Integer> filteredBlocks = new TreeSet<Integer>();
    /**
     * The list reference is final, but its entries are added later. body and filteredBlocks are
     * not final and can be replaced.
     */
    public final List<InductionVar> inductionVars = new ArrayList<InductionVar>();

    public Loop(int header, int latch) {
        this.header = header;
        this.latch = latch;
    }

    @Override
    public String toString() {
        return "Loop(L" + header + "<-L" + latch + ")";
    }
}
