/*
 * Describes a set of block ids, the chain, by the edges that cross its border. The constructor
 * records the chain blocks with edges entering from outside and leaving to outside, plus the
 * outside ids at the other ends, then classifies the chain as a LoopType. orderChainFrom walks the
 * chain along each block's single in-chain jump to find a linear order. Equality and hashing use
 * only the chain.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class GeneralLoop
{

    public final SortedSet<Integer> chain;
    private LoopType loopType;
    /**
     * Chain blocks with an entering edge from outside the chain; all four border sets are filled
     * by collectEdges.
     */
    public final SortedSet<Integer> blocksWithIncoming;
    public final SortedSet<Integer> blocksWithOutgoing;
    public final SortedSet<Integer> incomingSources;
    public final SortedSet<Integer> outgoingTargets;
    private static final boolean assertionsOff;

    static {
        assertionsOff = !GraphAnalyzer.class.desiredAssertionStatus();
    }

    final GraphAnalyzer graph;

    public GeneralLoop(final GraphAnalyzer graph, final SortedSet<Integer> chain)
    {
        this.graph = graph;
        blocksWithIncoming = new TreeSet();
        blocksWithOutgoing = new TreeSet();
        incomingSources = new TreeSet();
        outgoingTargets = new TreeSet();
        this.chain = chain;
        collectEdges();
    }

    private void collectEdges()
    {
        for (Iterator it = chain.iterator(); it.hasNext();)
        {
            final int nodeId = ((Integer) it.next()).intValue();
            final BasicBlock node = (BasicBlock) graph.graph.getBlock(nodeId);
            // Outgoing edges come from successors, while orderChainFrom and hasMultiExitBlock read
            // jumps.
            for (Iterator outIt = node.successors.iterator(); outIt.hasNext();)
            {
                final int dest = ((Integer) outIt.next()).intValue();
                if (!chain.contains(dest))
                {
                    blocksWithOutgoing.add(node.id);
                    outgoingTargets.add(dest);
                }
            }

            // 9999 is added as a source for the graph's entry block, so an entry block in the
            // chain always counts as having incoming flow.
            final SortedSet in = new TreeSet(node.predecessors);
            if (nodeId == graph.graph.getEntryBlockId())
                in.add(9999);
            for (Iterator inIt = in.iterator(); inIt.hasNext();)
            {
                final int dest = ((Integer) inIt.next()).intValue();
                if (!chain.contains(dest))
                {
                    blocksWithIncoming.add(node.id);
                    incomingSources.add(dest);
                }
            }
        }

        // Set last because determineLoopType reads all four border sets.
        loopType = determineLoopType();
    }

    public String toString()
    {
        return "GeneralLoop{" +
                "chain=" + chain +
                ", loopType=" + loopType +
                ", blocksWithIncoming=" + blocksWithIncoming +
                ", blocksWithOutgoing=" + blocksWithOutgoing +
                ", incomingSources=" + incomingSources +
                ", outgoingTargets=" + outgoingTargets +
                '}';
    }

    public LoopType getLoopType()
    {
        return loopType;
    }

    private LoopType determineLoopType()
    {
        if (blocksWithOutgoing.size() == 0)
            return LoopType.InfiniteLoop;

        // Needs at least one entering edge, since first() on an empty TreeSet throws; the lowest
        // entering block id starts the walk.
        final List order = orderChainFrom(((Integer) blocksWithIncoming.first()).intValue());
        if (order == null)
            return LoopType.JumpsInChain;
        else if (blocksWithIncoming.size() == 1 && (outgoingTargets.size() == 1 || chain.size() <= 1))
        {
            if (blocksWithOutgoing.size() == 1)
            {
                final int sink = ((Integer) order.get(order.size() - 1)).intValue();
                if (((Integer) blocksWithOutgoing.first()).intValue() == sink)
                {
                    return LoopType.TailControlled;
                }
                else if (blocksWithOutgoing.first().equals(blocksWithIncoming.first()) && !hasOutgoingCalls(((Integer) blocksWithIncoming.first()).intValue()))
                    return LoopType.HeadControlled;
            }
            return LoopType.Linear;
        }
        else if (blocksWithIncoming.size() != 1)
            return LoopType.MultipleEntryBlocks;
        else
        {
            // One entry but several exit targets: the result depends on whether some single block
            // jumps to two or more of those targets.
            if (hasMultiExitBlock())
            {
                return LoopType.MultipleExitTargetsInOneBlock;
            }
            else
                return LoopType.MultipleExitTargets;
        }
    }

    /**
     * Example: a block jumping to outside targets 5 and 7 makes this true; two blocks that each
     * jump to one different outside target leave it false.
     */
    private boolean hasMultiExitBlock()
    {
        for (Iterator it = chain.iterator(); it.hasNext();)
        {
            final int nodeId = ((Integer) it.next()).intValue();
            final Set targets = new HashSet();
            final BasicBlock node = (BasicBlock) graph.graph.getBlock(nodeId);
            for (Iterator jumpIt = node.jumps.iterator(); jumpIt.hasNext();)
            {
                final BlockJump jump = (BlockJump) jumpIt.next();
                final int target = jump.getTarget();
                if (outgoingTargets.contains(target))
					targets.add(target);
            }
			if (targets.size() > 1)
			    return true;
        }
        return false;
    }

    private boolean hasOutgoingCalls(final int nodeId)
    {
        final BasicBlock node = (BasicBlock) graph.graph.getBlock(nodeId);
        return !node.statements.isEmpty();
    }

    /**
     * Requires exactly one entry block when assertions are on, and returns null in the same cases
     * as orderChainFrom.
     */
    public List getEntryOrder()
    {
        if (!assertionsOff && blocksWithIncoming.size() != 1)
            throw new AssertionError();
        return orderChainFrom(((Integer) blocksWithIncoming.first()).intValue());
    }

    /**
     * Follows the single in-chain successor of each block starting at the entry;
     * null if a block has more than one such successor or the chain does not lead back to the entry.
     */
    public List orderChainFrom(final int entryId)
    {
        final List order = new ArrayList();

        int current = entryId;
        // Each step appends current, then takes its only jump target inside the chain other than
        // the entry; jumps back to the entry only set sawCycle.
        while (order.size() != chain.size())
        {
            if (!assertionsOff && order.contains(current))
                throw new AssertionError();
            order.add(Integer.valueOf(current));

            int next = -1;
            boolean sawCycle = false;
            final BasicBlock node = (BasicBlock) graph.graph.getBlock(current);
            for (Iterator jumpIt = node.jumps.iterator(); jumpIt.hasNext();)
            {
                final BlockJump jump = (BlockJump) jumpIt.next();
                final int target = jump.getTarget();
				if (target == entryId)
				{
					sawCycle = true;
					continue;
				}
                if (chain.contains(target))
                {
                    if (next == -1)
						next = target;
                    else
                        return null;
                }
            }

			// A block whose only in-chain jump returns to the entry continues the walk at the
			// entry; the loop condition stops once every chain block is listed.
			if (next == -1)
			{
				if (!assertionsOff && !sawCycle)
					throw new AssertionError();
				next = entryId;
			}

			// Example: chain {1,2,3} with jumps 1→2, 2→3 and 3→1 gives [1,2,3]; if 3 jumped to 2
			// instead, all three are listed without a return to 1 and the result is null.
			final boolean chainEnd = order.size() == chain.size();
			if (chainEnd && !sawCycle)
				return null;
			current = next;
        }
        return order;
    }

    public boolean equals(final Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final GeneralLoop that = (GeneralLoop) o;

        // Loops with the same chain ids are equal even when their types or border sets differ.
        return !(chain != null ? !chain.equals(that.chain) : that.chain != null);

    }

    public int hashCode()
    {
        return (chain != null ? chain.hashCode() : 0);
    }

}
