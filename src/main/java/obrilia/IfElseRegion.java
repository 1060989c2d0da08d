/*
 * Models an if-else structure: a start region, a join region that is distinct from it, and a
 * non-empty set of branches between them. The constructor copies the start region's successors so
 * that callsJoinRegion can later tell whether the start also jumps straight to the join. The
 * accessors return new sets built as unions over the branches.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An if-else structure: a start region whose branches join again in one region.
 */
public final class IfElseRegion {

    public final int startRegionId;
    public final int joinRegionId;
    public final Set<IfElseBranch> branches;

    /**
     * A snapshot of the start region's successors taken at construction, so later changes to the
     * graph do not affect it.
     */
    private final List calls;

    private static final boolean assertionsOff = !StructureAnalyzer.class.desiredAssertionStatus();

    final StructureAnalyzer analyzer;

    @SuppressWarnings("unchecked")
    public IfElseRegion(StructureAnalyzer analyzer, int startRegionId, int joinRegionId, Set branches) {
        this.analyzer = analyzer;

        this.startRegionId = startRegionId;
        this.joinRegionId = joinRegionId;
        this.branches = branches;

        if(!assertionsOff && branches.size() <= 0)
            throw new AssertionError();
        if(!assertionsOff && startRegionId == joinRegionId)
            throw new AssertionError();

        // A start id of -42 skips the successor lookup and leaves calls null.
        if(startRegionId != -42) {
            calls = new ArrayList(((Region)analyzer.graph.get(startRegionId)).successors);
            // If the start has no direct edge to the join, every path must pass through a branch,
            // so at least two are needed. For example, start successors [3, 5] with join 7 makes
            // callsJoinRegion false, so branches.size() must be 2 or more.
            if(!callsJoinRegion() && !assertionsOff && branches.size() < 2)
                throw new AssertionError(this);
        } else {
            calls = null;
        }
    }

    /**
     * This is true only when every branch is a single region that nothing else enters.
     */
    public boolean isSimple() {
        for(IfElseBranch candidate : (Set<IfElseBranch>)branches)
            if(!candidate.isSimple())
                return false;

        return true;
    }

    public boolean callsJoinRegion() {
        return calls.contains(joinRegionId);
    }

    /**
     * The HashSet merges any region id that is shared between the start, the join and the
     * branches.
     */
    public Set<Integer> getRegionIds() {

        Set set = new HashSet();

        set.add(startRegionId);
        set.add(joinRegionId);

        for(IfElseBranch c: (Set<IfElseBranch>)branches)
            set.addAll(c.regions);

        return set;
    }

    public String toString() {
        return "GeneralIfElse{" +
                "startRegionId=" + startRegionId +
                ", joinRegionId=" + joinRegionId +
                ", branches=" + branches +
                ", calls=" + calls +
                '}';
    }

    public Set getExtraIncomingRegions() {

        Set set = new HashSet();

        for(IfElseBranch c: (Set<IfElseBranch>)branches)
            set.addAll(c.regionsWithExtraIncoming);

        return set;
    }

    /**
     * Every branch is expected to be simple, so each one contributes exactly one region id.
     */
    public Set<Integer> getBranchRegions() {

        Set set = new HashSet();

        for(IfElseBranch c: (Set<IfElseBranch>)branches) {
            if(!assertionsOff && !c.isSimple())
                throw new AssertionError();
            set.addAll(c.regions);
        }

        return set;
    }
}
