/*
 * Describes an if-else shape: a start block whose jumps go to a set of if blocks, to a join block,
 * or to other blocks. The constructor takes the start block's jump list, and every query
 * classifies those jumps by target index by index. needsGuard is true when an unrelated jump
 * follows a related one, or when the single join jump is not among the last two.
 * countLeadingUnrelated and firstIsUnrelated require it to be false when assertions are on. With
 * startBlockId −42 the jump list is null and no jump query can be used.
 */
package obrilia;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GeneralIfElse
{

    /**
     * Index of the block whose jumps are classified, or -42 for none.
     */
    public final int startBlockId;
    /**
     * Index of the block where the flow goes on.
     */
    public final int joinBlockId;
    /**
     * Indices of blocks containing the code.
     */
    public final Set<Integer> ifBlockIds;
    private final List<BlockJump> jumps;
    /**
     * Follows the assertion status of GraphAnalyzer's class, not this one; every check below is
     * skipped when this flag is true.
     */
    private static final boolean assertionsOff;

    static {
        assertionsOff = !GraphAnalyzer.class.desiredAssertionStatus();
    }

    final GraphAnalyzer graph;

    public GeneralIfElse(final GraphAnalyzer graph,
                         final int startBlockId,
                         final int joinBlockId,
                         final Set<Integer> ifBlockIds)
    {
        this.graph = graph;
        this.startBlockId = startBlockId;
        this.joinBlockId = joinBlockId;
        this.ifBlockIds = ifBlockIds;

        // Checked only with assertions on: at least one if block, and a start block that differs
        // from the join block.
        if (!assertionsOff && ifBlockIds.size() <= 0)
            throw new AssertionError();
        if (!assertionsOff && startBlockId == joinBlockId)
            throw new AssertionError();

        if (startBlockId == -42)
            jumps = null;
        else
        {
            // Holds the start block's own jump list rather than a copy, so later edits to that
            // block show up in every query.
            jumps = ((BasicBlock) graph.graph.getBlock(startBlockId)).jumps;
            // A start block with no jump to the join block needs at least two if blocks.
            if (!hasJoinJumps())
                if (!assertionsOff && ifBlockIds.size() < 2)
                    throw new AssertionError(this);
        }
    }

    public boolean hasJoinJumps()
    {
        return countJoinJumps() > 0;
    }

    public int countJoinJumps()
    {
        int n = 0;
        for (Iterator it = jumps.iterator(); it.hasNext();)
        {
            final BlockJump jump = (BlockJump) it.next();
            if (jump.getTarget() == joinBlockId)
                n++;
        }
        return n;
    }

    public BranchKind classifyJump(final int jumpIdx)
    {
        final BlockJump jump = (BlockJump) jumps.get(jumpIdx);
        final int dest = jump.getTarget();
        if (ifBlockIds.contains(dest))
            return BranchKind.ifJump;
        else if (dest == joinBlockId)
            return BranchKind.fallThrough;
        else
            return BranchKind.unrelated;
    }

    public boolean needsGuard()
    {
        // More than one jump to the join block is reported to the caller rather than being handled
        // here.
        if (countJoinJumps() > 1)
            throw new IllegalStateException("more than one jump to the join block: " + this);

        // Example: jumps classified [ifJump, unrelated, fallThrough] have a gap after a related
        // jump, so the result is true.
        if (hasGapAfterRelated())
            return true;

        // With exactly one join jump, no guard is needed when it is the last or second-to-last
        // jump; with no join jump the result is false.
        final boolean fallsThrough = hasJoinJumps() && fallsThroughNearEnd();
        return hasJoinJumps() && !fallsThrough;
    }

    public boolean fallsThroughNearEnd()
    {
        // Needs at least two jumps unless the last one targets the join block, because the second
        // test reads index size − 2.
        final int lastJump = jumps.size() - 1;
        return classifyJump(lastJump) == BranchKind.fallThrough
                || classifyJump(lastJump-1) == BranchKind.fallThrough;
    }

    public boolean lastIsFallThrough()
    {
        final int lastJump = jumps.size() - 1;
        return classifyJump(lastJump) == BranchKind.fallThrough;
    }

    private boolean hasGapAfterRelated()
    {
        // Example: [unrelated, ifJump, unrelated] gives true; [unrelated, unrelated, ifJump,
        // fallThrough] gives false.
        boolean sawRelated = false;
        for (int i=0; i < jumps.size(); i++)
        {
            final BranchKind kind = classifyJump(i);
            if (kind == BranchKind.unrelated)
            {
                if (sawRelated)
                    return true;
            }
            else
                sawRelated = true;
        }
        return false;
    }

    public String toString()
    {
        return "GeneralIfElse{" +
                "startBlockId=" + startBlockId +
                ", joinBlockId=" + joinBlockId +
                ", ifBlocks=" + ifBlockIds +
                '}';
    }

    public boolean firstIsUnrelated()
    {
        if (!assertionsOff && needsGuard())
            throw new AssertionError();
        return classifyJump(0) == BranchKind.unrelated;
    }

    public int countLeadingUnrelated()
    {
        if (!assertionsOff && needsGuard())
            throw new AssertionError();
        int n=0;
        // Stops at the first jump that is not unrelated; if the list contains none, get throws
        // once n reaches its size.
        while (classifyJump(n) == BranchKind.unrelated)
            n++;
        return n;
    }

    public int indexOfFallThrough()
    {
        for (int i=0; i < jumps.size(); i++)
            if (classifyJump(i) == BranchKind.fallThrough)
                return i;
        return -1;
    }

    /**
     * These scans return −1 when no matching jump exists at or after the start index.
     */
    public int indexOfRelatedFrom(final int from)
    {
        for (int i=from; i < jumps.size(); i++)
            if (classifyJump(i) != BranchKind.unrelated)
                return i;
        return -1;
    }

    public int indexOfUnrelatedFrom(final int from)
    {
        for (int i=from; i < jumps.size(); i++)
            if (classifyJump(i) == BranchKind.unrelated)
                return i;
        return -1;
    }

}
