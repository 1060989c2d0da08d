/*
 * Guava predicate that accepts LoopRegion2 nodes; FunctionStatsCollector counts a function's
 * result nodes that pass it and stores the number through setAsmCount.
 */
package obrilia;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

class ConditionNodePredicate implements Predicate {
    private static final boolean assertionsOff = !ProgramDecompiler.class.desiredAssertionStatus();
    final FunctionStatsCollector owner;

    ConditionNodePredicate(FunctionStatsCollector owner) {
        this.owner = owner;
    }

    public boolean isConditionNode(@Nullable Region region) {
        if (!assertionsOff && !(region != null)) {
            throw new AssertionError();
        }
        return region instanceof LoopRegion2;
    }

    /**
     * The unchecked cast means a non-Region input throws ClassCastException.
     */
    public boolean apply(Object input){return isConditionNode((Region)input);}
}
