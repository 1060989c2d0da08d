/*
 * Describes one branch of an if-else structure. It keeps the ordered region ids on that branch and
 * the subset of those ids that have more than one predecessor. The constructor checks its inputs
 * only when assertions are enabled. Equality and the hash code depend on the region list alone.
 */
package obrilia;

import java.util.List;

public final class IfElseBranch {

    public final List<Integer> regions;
    public final List<Integer> regionsWithExtraIncoming;

    /**
     * The checks follow the assertion setting of StructureAnalyzer, not of this class, so one
     * switch enables checking for all the analysis types.
     */
    private static final boolean assertionsOff = !StructureAnalyzer.class.desiredAssertionStatus();

    final StructureAnalyzer analyzer;

    @SuppressWarnings("unchecked")
    public IfElseBranch(StructureAnalyzer analyzer, List regions, List regionsWithExtraIncoming) {
        this.analyzer = analyzer;

        if(!assertionsOff && regions == null)
            throw new AssertionError();
        if(!assertionsOff && regionsWithExtraIncoming == null)
            throw new AssertionError();
        if(!assertionsOff && regions.size() < 1)
            throw new AssertionError();
        // Every region with an extra incoming edge must be one of the branch's own regions.
        if(!assertionsOff && !regions.containsAll(regionsWithExtraIncoming))
            throw new AssertionError();

        this.regions = regions;
        this.regionsWithExtraIncoming = regionsWithExtraIncoming;
    }

    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        IfElseBranch c = (IfElseBranch)o;

        // regionsWithExtraIncoming is left out of equality, so in a HashSet two branches with the
        // same regions count as one candidate.
        if(!regions.equals(c.regions)) return false;

        return true;
    }

    public int hashCode() {
        return regions.hashCode();
    }

    public String toString() {
        return "IfElseBranch{" +
                "regions=" + regions +
                ", regionsWithExtraIncoming=" + regionsWithExtraIncoming +
                '}';
    }

    /**
     * A branch is simple only when it is a single region that nothing else enters. For example,
     * regions [4] with no extra-incoming ids is simple, but [4, 6] is not.
     */
    public boolean isSimple() {
        return regions.size() == 1 && regionsWithExtraIncoming.isEmpty();
    }

}
