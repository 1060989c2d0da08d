/*
 * Merges a run of consecutive jumps in one block that share a target into a single jump.
 * GraphAnalyzer supplies the merge candidates. JumpMergeComparator puts boolean candidates first
 * and longer runs next, and each call applies only the first candidate. A boolean candidate is
 * first narrowed with RangeSimplifier until it no longer counts as boolean, and is then merged as
 * a plain run.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BoolOrMerger extends Validator
{

    private static final JumpMergeComparator jumpOrder;

    static {
        jumpOrder = new JumpMergeComparator();
    }

    public boolean accepts(final BlockContainer container)
    {
        final GraphAnalyzer graph = new GraphAnalyzer(container);
        final List jumps = graph.findMergeCandidates();
        Collections.sort(jumps, jumpOrder);
        if (jumps.isEmpty())
            return false;

        final MergeCandidate best = (MergeCandidate) jumps.get(0);
        if (best.isBoolean())
            mergeBooleanJumps(container, best);
        else
            mergeJumpRun(container, best);
        return true;
    }

    private void mergeJumpRun(final BlockContainer container, final MergeCandidate best)
    {
        final BasicBlock block = (BasicBlock) container.getBlock(best.blockId);

        final int firstIdx = best.startIndex();
        final int lastIdx = best.endIndex();
        assert firstIdx < lastIdx;

        // When the run ends at the block's last jump, the earlier jumps of the run are dropped and
        // the last one is kept unchanged, with no OrExpr built.
        if (lastIdx == block.jumps.size() - 1) // only the last jump of the run stays
        {
            // Each removal at firstIdx shifts the rest left; for example, firstIdx 2 and lastIdx 4
            // remove two jumps, which leaves the old index-4 jump at index 2.
            for (int i = 0; i < lastIdx - firstIdx; i++)
                block.jumps.remove(firstIdx);
        }
        else
        {
            final List expressions = new ArrayList();
            for (int i = firstIdx; i <= lastIdx; i++)
            {
                final BlockJump jt = (BlockJump) block.jumps.get(i);
                expressions.add(jt.getExpression());
            }
            final OrExpr expr = new OrExpr(expressions);

            for (int i = 0; i < lastIdx - firstIdx; i++)
                block.jumps.remove(firstIdx);
            // After the removals, the run's last jump sits at firstIdx and is replaced by one jump
            // whose condition ORs every condition of the run.
            block.jumps.set(firstIdx, new BlockJump(expr.simplified(), best.target));
        }
        report("Merged in block " + block.getId() + " " + (lastIdx - firstIdx + 1)
                + " consecutive jumps to block " + best.target + " via a BoolOr.");
    }

    private void mergeBooleanJumps(final BlockContainer container, final MergeCandidate best)
    {
        final BasicBlock block = (BasicBlock) container.getBlock(best.blockId);
        int iterations = 0;

        while (true)
        {
            // Bounds the loop at half the square of the block's jump count.
            assert iterations < block.jumps.size() * block.jumps.size() / 2 : "Too many loops " + iterations;

            if (!best.isBoolean())
            {
                mergeJumpRun(container, best);
                return;
            }
            // Each pass simplifies the two jumps at nextBooleanIndex; the loop ends only once best
            // stops counting as boolean.
            final int idx = best.nextBooleanIndex();
            RangeSimplifier.simplifyRange(block, idx, idx + 1);

            iterations++;
        }
    }

}
