/*
 * Guava predicate that accepts BranchRegion nodes; FunctionStatsCollector counts a function's
 * result nodes that pass it and stores the number through setLoopCount.
 */
package obrilia;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

class SwitchNodePredicate implements Predicate {
    private static final boolean assertionsOff = !ProgramDecompiler.class.desiredAssertionStatus();
    final FunctionStatsCollector owner;

    SwitchNodePredicate(FunctionStatsCollector owner) {
        this.owner = owner;
    }

    public boolean isSwitchNode(@Nullable Region region) {
        if (!assertionsOff && !(region != null)) {
            throw new AssertionError();
        }
        return region instanceof BranchRegion;
    }

    /**
     * The unchecked cast means a non-Region input throws ClassCastException.
     */
    public boolean apply(Object input){return isSwitchNode((Region)input);}
}
