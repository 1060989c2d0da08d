/*
 * Folds a simple counting loop into one IfStatement that carries the counter register, start, end
 * and step. GraphAnalyzer.findForLoops yields FoldCandidate objects. Each names a start statement
 * (first), a statement for the next value (second), a step statement (feeder) and the comparing
 * branch. Candidates are tried in ascending block id, and the first one tryTransform folds ends
 * the call with true. Any throwable during a fold is rethrown, wrapped with the candidate's text.
 */
package obrilia;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BranchSimplifier extends Validator
{

    private static final PriorityComparator candidateOrder;
    private static final Logger logger;

    static
    {
        candidateOrder = new PriorityComparator();
        logger = Logger.forClass(BranchSimplifier.class);
    }

    public boolean accepts(final BlockContainer container)
    {
        final GraphAnalyzer graph = new GraphAnalyzer(container);
        final List candidates = graph.findForLoops();
        // Collections.sort is stable, so candidates in the same block keep the analyzer's order.
        Collections.sort(candidates, candidateOrder);
        for (Iterator it = candidates.iterator(); it.hasNext();)
        {
            final FoldCandidate candidate = (FoldCandidate) it.next();
            // AssertionErrors are wrapped as well, so a failed assert names the candidate that
            // caused it.
            try
            {
                final boolean rslt = tryTransform(container, candidate);
                if (rslt)
                    return true;
            }
            catch (Throwable err)
            {
                throw new RuntimeException("Failed to transform " + candidate, err);
            }
        }
        return false;
    }

    /**
     * Folds a counter that starts at a constant, is stepped by a constant and compared
     * against a constant into a single counting statement.
     */
    private boolean tryTransform(final BlockContainer<BasicBlock> container,
                                 final FoldCandidate candidate)
    {
        // The start value must be an integer constant; any other start leaves the candidate
        // untouched and returns false.
        final Expression2 start = candidate.first.getValue();
        if (!(start instanceof IntConst))
            return false;
        final IntConst startVal = (IntConst) start;
        // The feeder's value must be an addition with exactly two operands, one of them an integer
        // constant; that constant becomes the step whichever side it is on.
        if (!(candidate.feeder.getValue() instanceof AddNode))
            return false;
        final AddNode addStep = (AddNode) candidate.feeder.getValue();
        if (addStep.getChildren().size() != 2)
            return false;

        IntConst step;
        if (addStep.getChild(0) instanceof IntConst)
        {
            step = (IntConst) addStep.getChild(0);
            addStep.getChild(1);
        }
        else if (addStep.getChild(1) instanceof IntConst)
        {
            step = (IntConst) addStep.getChild(1);
            addStep.getChild(0);
        }
        else
            return false;

        final BasicBlock block = (BasicBlock) container.getBlock(candidate.blockId);
        final BasicBlock innerBlock = (BasicBlock) container.getBlock(candidate.branch.getBlockId());

        final Register iterator = candidate.first.getTarget();
        final Register next = candidate.second.getTarget();
        // Refuses the fold before anything changes if the inner block reads the counter or next
        // outside the span between second and feeder.
        if (!isSafeToFold(container, candidate, innerBlock, iterator, next))
            return false;

        final CompareExpr test = (CompareExpr) candidate.branch.getValue();
        final IntConst end;
        // For an increasing comparison, next must be child 0 and the bound is child 2. For a
        // decreasing one the two swap and the step must be negative.
        if (test.getOperator().isIncreasing())
        {
            assert step.getRawLongValue() > 0;
            assert test.getChild(0).equals(next);
            end = (IntConst) test.getChild(2);
        }
        else if (test.getOperator().isDecreasing())
        {
            assert step.getRawLongValue() < 0;
            assert test.getChild(2).equals(next);
            end = (IntConst) test.getChild(0);
        }
        else
            throw new RuntimeException("Unknown " + test);

        final int from = (int) startVal.getLongValue();
        final int step2 = (int) step.getLongValue();
        // The end is one step past the compared constant: start 0, step 1 and bound 9 give from 0,
        // to 10; start 10, step −2 and bound 0 give to −2.
        final int to = (int) end.getLongValue() + step2;
        final IfStatement loop = new IfStatement(iterator, from, to, step2, candidate.branch.getBlockId());

        // The rewrite deletes the feeder from the inner block, puts the IfStatement where the
        // branch was and deletes the start statement; each assert expects its statement to be
        // found.
        boolean removed = innerBlock.statements.remove(candidate.feeder);
        assert removed;
        final int idx = block.statements.indexOf(candidate.branch);
        assert idx >= 0;
        block.statements.set(idx, loop);
        removed = block.statements.remove(candidate.first);
        assert removed;
        // With the feeder gone, the statement assigning next may have no readers left;
        // removeStaleAssign drops it in that case.
        removeStaleAssign(container, next, loop.getBlockId());
        return true;
    }

    /**
     * Gathers every data reference in the inner block, following block calls. If next is not among
     * them, it removes the first Assignment whose target is next.
     */
    private void removeStaleAssign(final BlockContainer<BasicBlock> container,
                                   final Expression2 next,
                                   final int blockId)
    {
        final BasicBlock innerBlock = (BasicBlock) container.getBlock(blockId);
        final CollectingVisitor visitor = new CollectingVisitor();
        for (Iterator it = innerBlock.statements.iterator(); it.hasNext();)
        {
            final Statement statement = (Statement) it.next();
            collectDefsAndUses(container, visitor, statement);
        }
        if (!visitor.getDataRefSet().contains(next))
        {
            for (int i = 0, size = innerBlock.statements.size(); i < size; i++)
            {
                final Statement statement = (Statement) innerBlock.statements.get(i);
                if (statement instanceof Assignment && next.equals(((Assignment) statement).getTarget()))
                {
                    // Returning right after the removal keeps the index loop from running over the
                    // shortened list with the old size.
                    innerBlock.statements.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Visits a statement and, for a block call, recurses into the callee's statements and visits
     * its jumps, so references made inside called blocks count as the caller's.
     */
    private void collectDefsAndUses(final BlockContainer<BasicBlock> container,
                                    final CollectingVisitor visitor,
                                    final Statement statement)
    {
        visitor.visitInstruction(statement);
        if (statement instanceof BlockCallStatement)
        {
            final BasicBlock callee = (BasicBlock) container.getBlock(((BlockCallStatement) statement).getBlockId());
            for (int i=0; i < callee.statements.size(); i++)
                collectDefsAndUses(container, visitor, (Statement) callee.statements.get(i));
            for (int i=0; i < callee.jumps.size(); i++)
            {
                final BlockJump jump = (BlockJump) callee.jumps.get(i);
                visitor.visitReference(jump);
            }
        }
    }

    /**
     * Walks the inner block in order. second must appear once and before feeder, and feeder must
     * appear once. Any other statement may read the counter or next only between the two and may
     * never hold them as code references.
     */
    private boolean isSafeToFold(final BlockContainer<BasicBlock> container,
                                 final FoldCandidate candidate,
                                 final BasicBlock innerBlock,
                                 final Expression2 iterator,
                                 final Expression2 next)
    {
        if (logger.isDebugEnabled())
        {
        }
        boolean sawSecond = false;
        boolean sawFeeder = false;
        for (Iterator it = innerBlock.statements.iterator(); it.hasNext();)
        {
            final Statement statement = (Statement) it.next();
            if (logger.isDebugEnabled())
            {
            }
            if (statement.equals(candidate.second))
            {
                assert !sawSecond;
                assert !sawFeeder;
                sawSecond = true;
            }
            else if (statement.equals(candidate.feeder))
            {
                assert sawSecond;
                assert !sawFeeder;
                sawFeeder = true;
            }
            else
            {
                final CollectingVisitor visitor = new CollectingVisitor();
                collectDefsAndUses(container, visitor, statement);

                final Set dataRefs = visitor.getDataRefSet();
                final Set codeRefs = visitor.getCodeRefSet();
                assert !codeRefs.contains(next) : statement;
                assert !codeRefs.contains(iterator) : statement;
                // sawSecond true and sawFeeder false means the statement lies between second and
                // feeder; a read of either register anywhere else refuses the fold.
                if (!sawSecond || sawFeeder)
                    if (dataRefs.contains(iterator) || dataRefs.contains(next))
                        return false;
            }
        }
        return true;
    }

}
