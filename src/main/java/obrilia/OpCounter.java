/*
 * Walks an expression tree and increments the shared counter for each AndExpr, OrExpr, NotExpr or
 * CompareExpr it visits. The caller holds the counter, so it reads the total after visit returns.
 */
package obrilia;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class OpCounter extends TreeWalker
{
	final AtomicInteger counter;
	final NaryExpr root;
	
	OpCounter(NaryExpr newRoot, AtomicInteger newCounter)
	{
		root = newRoot;
		counter = newCounter;
	}
	
	@Override
	protected void visitNode(Expression2 e, List children)
	{
		if
		(
			e instanceof AndExpr
			|| e instanceof OrExpr
			|| e instanceof NotExpr
			|| e instanceof CompareExpr
		)
		counter.incrementAndGet();
	}
}
