package obrilia;

/**
 * An edge from one block to another, found by GraphAnalyzer.findBackEdges.
 */
public class BackEdge {
    public final int from;
    public final int to;

    public BackEdge(int from, int to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public String toString() {
        // Both ends print with an L prefix, e.g. from 3 to 1 gives L3->L1.
        return "L" + from + "->L" + to;
    }
}
