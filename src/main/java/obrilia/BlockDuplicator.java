/*
 * Duplicates one shared block per call, so that each of its predecessors except the first jumps to
 * a private copy. GraphAnalyzer supplies the candidates within the size and predecessor limits.
 * BlockCostComparator sorts them, the optional allow-list filters them, and only the cheapest
 * remaining candidate is duplicated. accepts returns true when a block was duplicated, which tells
 * a driver such as Structurer that the graph changed.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class BlockDuplicator extends Validator
{

    private final int maxBlockSize;
    private final int maxPredecessorCount;
    /**
     * Null allows every block id; an empty list allows none, so accepts returns false at once.
     */
    private final List allowedIds;
    private static final BlockCostComparator costOrder;

    static {
        costOrder = new BlockCostComparator();
    }

    public BlockDuplicator(final int maxBlockSize,
                           final int maxPredecessorCount,
                           @Nullable final List allowedIds)
    {
        this.maxBlockSize = maxBlockSize;
        this.maxPredecessorCount = maxPredecessorCount;
        this.allowedIds = allowedIds;
    }

    public boolean accepts(final BlockContainer container)
    {
        // A zero limit switches the transform off; Structurer's default list builds it with 0, 0,
        // null, so there it never fires.
        if (maxBlockSize == 0 || maxPredecessorCount == 0)
            return false;
        if (allowedIds != null && allowedIds.isEmpty())
            return false;
        final GraphAnalyzer analyzer = new GraphAnalyzer(container);
        final List candidates = analyzer.findCandidates(maxBlockSize, maxPredecessorCount);
        // The sort runs before filtering, so the allowed list keeps cost order and index 0 is the
        // cheapest allowed candidate.
        Collections.sort(candidates, costOrder);

        final List allowedCandidates = filterAllowed(candidates);

        if (allowedCandidates.isEmpty())
            return false;
        final Candidate best = (Candidate) allowedCandidates.get(0);
        final BasicBlock srcBlock = (BasicBlock) container.getBlock(best.blockId);
        // The predecessor ids go into a list so they can be indexed; the predecessor at index 0
        // keeps jumping to the original block.
        final List blocks = new ArrayList(srcBlock.predecessors);
        assert blocks.size() > 1;
        // every caller but the first gets its own copy of the block
        for (int i = 1; i < blocks.size(); i++)
        {
            final int srcId = ((Integer) blocks.get(i)).intValue();
            final BasicBlock target = (BasicBlock) container.getBlock(srcId);
            // The new block receives copy() of each source statement and jump, in the same order.
            final BasicBlock newBlock = (BasicBlock) container.createBlock();
            for (Iterator it = srcBlock.statements.iterator(); it.hasNext();)
                newBlock.statements.add(((Statement) it.next()).copy());
            for (Iterator it = srcBlock.jumps.iterator(); it.hasNext();)
                newBlock.jumps.add(((BlockJump) it.next()).copy());

            // This redirects the caller's reference from the original block to the new copy; the
            // assert expects exactly one such reference per caller.
            final int replacements = RangeSimplifier.remapIndex(best.blockId, newBlock.id, target);
            assert replacements == 1;

            report("duplicated L" + srcBlock.getId() + "," + " copy is L" + newBlock.getId() + " and patched the caller L" + srcId);
        }
        return true;
    }

    private List filterAllowed(final List candidates)
    {
        final List goodCandidates = new ArrayList();
        for (Iterator it = candidates.iterator(); it.hasNext();)
        {
            final Candidate candidate = (Candidate) it.next();
            // contains receives the int id boxed as an Integer, so the list must hold Integer ids
            // to match.
            if (allowedIds != null && !allowedIds.contains(candidate.blockId))
                continue;
            goodCandidates.add(candidate);
        }
        return goodCandidates;
    }

}
