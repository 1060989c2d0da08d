/*
 * Counts every statement a block walk visits, of any kind, into a shared counter;
 * FunctionStatsCollector reads the total after the walk.
 */
package obrilia;

import java.util.concurrent.atomic.AtomicInteger;

class LabelCountingVisitor extends ReferenceVisitor {
    final AtomicInteger counter;
    final FunctionStatsCollector owner;

    LabelCountingVisitor(FunctionStatsCollector owner, boolean followData, AtomicInteger counter) {
        super(followData);
        this.owner = owner;
        this.counter = counter;
    }

    @Override
    public void visitInstruction(Statement input) {
        counter.incrementAndGet();
    }

}
