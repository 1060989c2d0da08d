/*
 * Guava predicate that accepts SpanRegion nodes; FunctionStatsCollector filters a function's
 * result nodes with it to learn whether at least one such region exists.
 */
package obrilia;

import com.google.common.base.Predicate;

import javax.annotation.Nullable;

class CallNodePredicate implements Predicate {
    private static final boolean assertionsOff = !ProgramDecompiler.class.desiredAssertionStatus();
    final FunctionStatsCollector owner;

    CallNodePredicate(FunctionStatsCollector owner) {
        this.owner = owner;
    }

    public boolean isLabelNode(@Nullable Region region) {
        if (!assertionsOff && !(region != null)) {
            throw new AssertionError();
        }
        return region instanceof SpanRegion;
    }

    /**
     * The unchecked cast means a non-Region input throws ClassCastException.
     */
    public boolean apply(Object input){return isLabelNode((Region)input);}
}
