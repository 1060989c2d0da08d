package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * A cycle of node ids in normalized form (starting at its smallest id), as CycleFinder records it.
 */
public class Cycle {
    public final List<Integer> members;

    public Cycle(List<Integer> members) {
        // The list is copied, so later changes to the caller's list do not affect this cycle.
        this.members = new ArrayList<Integer>(members);
    }

    @Override
    public boolean equals(Object obj) {
        // Order counts, so two rotations of one cycle differ unless they are normalized first.
        return obj instanceof Cycle && members.equals(((Cycle) obj).members);
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }

    @Override
    public String toString() {
        return "Cycle" + members;
    }
}
