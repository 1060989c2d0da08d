package obrilia;

import java.util.BitSet;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Analyzes which basic blocks of a container are reachable from a given entry block and
 * computes the transitive neighbourhood of each reachable block.
 */
public class ReachabilityAnalyzer {
    private final BlockContainer blocks;
    private final int entryId;

    public ReachabilityAnalyzer(BlockContainer blocks) {
        this(blocks, blocks.getEntryId());
    }

    public ReachabilityAnalyzer(BlockContainer blocks, int entryId) {
        this.blocks = blocks;
        assert entryId >= 0;
        this.entryId = entryId;
    }

    /**
     * Recomputes successors, predecessors, reachedBlocks and reachingBlocks of every block from the
     * jump targets, starting at the entry block.
     */
    public void analyze() {
        blocks.clearIntersectionCache();
        SortedSet<Integer> visited = new TreeSet<Integer>();
        // Breadth-first traversal starting at the entry block.
        SortedSet<Integer> current = new TreeSet<Integer>();
        current.add(entryId);
        assert blocks.getBlock(entryId).isValidEntry() : "The block " + entryId + " is not a valid entry block.";
        // All sets are cleared first, so blocks not reached below keep empty sets rather than
        // stale ones.
        for (BasicBlock2 b : (List<BasicBlock2>) blocks.getBlocks()) {
            b.finish();
            // Clear the sets.
            clearSets(b);
        }
        // Level-by-level walk over the successors sets; a block already in visited is never queued
        // again, so cycles end.
        while (current.size() > 0) {
            SortedSet<Integer> next = new TreeSet<Integer>();
            for (int index : current) {
                BasicBlock2 block = blocks.getBlock(index);
                collectSuccessors(block);
                // The successors set here is a fresh copy of the jump targets taken just above.
                for (int suc : (SortedSet<Integer>) block.successors) {
                    // Queue this block if it has not been visited.
                    if (!visited.contains(suc)) {
                        next.add(suc);
                    }
                    assert blocks.containsBlock(suc) : "Block L" + index + " calls block L" + suc + " which isn't available";
                    assert blocks.getBlock(suc).isIndependent() : "Block L" + index + " calls the included block L" + suc;
                }
                // Mark this block as visited.
                visited.add(block.index);
            }
            current = next;
        }
        // Register the visited blocks at the blocks they call.
        for (BasicBlock2 block : (List<BasicBlock2>) blocks.getBlocks()) {
            if (visited.contains(block.index)) {
                addPredecessors(block);
            }
        }
        // Compute the transitive closures of the visited blocks.
        for (BasicBlock2 block : (List<BasicBlock2>) blocks.getBlocks()) {
            if (visited.contains(block.index)) {
                computeReachability(block);
            }
        }
        // Visit all blocks (even the unreachable ones).
        for (BasicBlock2 block : (List<BasicBlock2>) blocks.getBlocks()) {
            block.visit(blocks);
        }
    }

    /**
     * Fills reachedBlocks with every block reachable over successors and reachingBlocks with every
     * block reachable over predecessors. The start block is only included if a cycle leads back
     * to it.
     */
    private void computeReachability(BasicBlock2 block) {
        // Transitive closure over the successors sets.
        block.reachedBlocks = new BitSet();
        BitSet next = new BitSet();
        next.set(block.index);
        // Frontier loop: each round expands only the blocks found in the round before, and stops
        // when a round finds nothing new.
        do {
            BitSet newSet = new BitSet();
            int index = next.nextSetBit(0);
            while (index >= 0) {
                for (int suc : (SortedSet<Integer>) blocks.getBlock(index).successors) {
                    // If we haven't seen this block then schedule it for exploration.
                    if (!block.reachedBlocks.get(suc)) {
                        newSet.set(suc);
                        block.reachedBlocks.set(suc);
                    }
                }
                index = next.nextSetBit(index + 1);
            }
            // Visit all newly found blocks.
            next = newSet;
        } while (next.cardinality() != 0);
        // Transitive closure over the predecessors sets.
        block.reachingBlocks = new BitSet();
        // next is empty at this point because the previous loop ended on a cardinality of zero, so
        // it holds only the start block.
        next.set(block.index);
        do {
            BitSet newSet = new BitSet();
            int index = next.nextSetBit(0);
            while (index >= 0) {
                for (int pred : (SortedSet<Integer>) blocks.getBlock(index).predecessors) {
                    // If we haven't seen this block then schedule it for exploration.
                    if (!block.reachingBlocks.get(pred)) {
                        newSet.set(pred);
                        block.reachingBlocks.set(pred);
                    }
                }
                index = next.nextSetBit(index + 1);
            }
            // Visit all newly found blocks.
            next = newSet;
        } while (next.cardinality() != 0);
    }

    /**
     * Adds this block to the predecessors of each of its successors, which inverts the edge.
     */
    private void addPredecessors(BasicBlock2 block) {
        for (int o : (SortedSet<Integer>) block.successors) {
            BasicBlock2 other = blocks.getBlock(o);
            other.predecessors.add(block.index);
        }
    }

    private void collectSuccessors(BasicBlock2 block) {
        block.successors = block.getSuccessors();
    }

    private void clearSets(BasicBlock2 block) {
        block.predecessors.clear();
        block.successors.clear();
    }

}
