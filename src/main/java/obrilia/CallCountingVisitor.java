/*
 * Counts function-call expressions met during a block walk into a counter shared with the caller,
 * who reads the total once the walk ends.
 */
package obrilia;

import java.util.concurrent.atomic.AtomicInteger;

class CallCountingVisitor extends ReferenceVisitor {
    final AtomicInteger counter;
    final FunctionStatsCollector owner;

    CallCountingVisitor(FunctionStatsCollector owner, boolean followData, AtomicInteger counter) {
        super(followData);
        this.owner = owner;
        this.counter = counter;
    }
    
    /**
     * Only FunctionCall nodes raise the counter; every other expression kind leaves it unchanged.
     */
    @Override
    public void visitExpression(Expression2 input) {
        if (input instanceof FunctionCall)
            counter.incrementAndGet();
    }
}
