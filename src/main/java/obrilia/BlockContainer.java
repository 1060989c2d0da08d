package obrilia;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/** Model agnostic block container. */
public abstract class BlockContainer<B extends BasicBlock2>
{
    private final static Logger LOG = Logger.forClass(BlockContainer.class);

    /** All blocks of this container. */
    private final SortedSet<B> blocks = new TreeSet<B>();

    private final Map<Integer, B> blocksById = new HashMap<Integer, B>();
    /**
     * Only ever increases, so ids of removed blocks are never handed out again. Example: with
     * blocks 0, 1 and 2, removing 2 still makes the next id 3.
     */
    private int maxBlockId = -1;

    private int entryBlockId;

    /**
     * -1 means no exit block has been set yet.
     */
    private int exitBlockId = -1;

    /** Cached getBlocksBetween results by block pair. */
    private final Map<BlockPairKey, Set<Integer>> intersectionCache
            = new HashMap<BlockPairKey, Set<Integer>>();

    /** Allocated but not yet added block id. */
    private int pendingBlockId = -1;


    public B getEntryBlock()
    {
        return getBlock(getEntryBlockId());
    }

    /**
     * An unknown id throws with the list of known ids rather than returning null.
     */
    public B getBlock(int id)
    {
        B result = blocksById.get(id);
        if (result != null)
        {
            return result;
        }

        String msg = "Can't find block " + id + " available are: ";
        for (BasicBlock2 block : blocks)
        {
            msg += block.index + ", ";
        }
        throw new RuntimeException("assertion error " + msg);
    }


    public boolean containsBlock(int id)
    {
        return blocksById.containsKey(id);
    }


    /**
     * Returns a copy, so callers may add or remove blocks while iterating it.
     */
    public List<B> getBlocks()
    {
        return new ArrayList<B>(blocks);
    }


    /** The number of blocks that are not nested in another one (regions without a parent). */
    public int getBlockCount()
    {
        int count = 0;
        for (B block : blocks)
        {
            if (!(block instanceof Region) || ((Region) block).isRoot())
                count++;
        }
        return count;
    }


    /** The number of entry blocks: 1 once the entry block is in the container, else 0. */
    public int getEntryCount()
    {
        return containsBlock(entryBlockId) ? 1 : 0;
    }


    public void addBlock(B newBlock)
    {
        assert !blocksById.containsKey(newBlock.index) : newBlock.index + " already known";
        assert newBlock.index >= 0;

        // Adding any block clears the pending id, even if the block uses another index.
        pendingBlockId = -1;
        maxBlockId = Math.max(maxBlockId, newBlock.index);

        blocks.add(newBlock);
        blocksById.put(newBlock.index, newBlock);
    }


    /** Remove the block with the given id; the entry block can not be removed. */
    public void removeBlockById(int id)
    {
        // getBlock throws first if the id is unknown, so a missing block never reaches the remove
        // calls.
        assert id != entryBlockId : "Can not remove entry block";

        boolean found = blocks.remove(getBlock(id));
        assert found;
        assert blocksById.containsKey(id);
        blocksById.remove(id);
    }


    public int getEntryBlockId()
    {
        return entryBlockId;
    }


    /**
     * Throws until setExitBlockId has been called with a value other than -1.
     */
    public int getExitBlockId()
    {
        if (exitBlockId == -1)
            throw new IllegalStateException("The exit block is not set yet.");

        return exitBlockId;
    }


    public void setExitBlockId(int exitBlockId)
    {
        this.exitBlockId = exitBlockId;
    }


    public boolean hasExitBlock()
    {
        return exitBlockId != -1;
    }


    public void setEntryBlockId(int entryBlockId)
    {
        this.entryBlockId = entryBlockId;
    }


    public void removeBlock(B block)
    {
        removeBlockById(block.index);
    }


    /** Allocate the next free block id without creating a block. */
    public int allocateBlockId()
    {
        assert pendingBlockId == -1;
        pendingBlockId = maxBlockId + 1;
        return pendingBlockId;
    }


    /** Create and register a new block and allocate a free id in the container. */
    public B newBlock()
    {
        B newBlock = createBlock(allocateBlockId());
        addBlock(newBlock);
        return newBlock;
    }


    protected abstract B createBlock(int index);

    protected abstract B replaceBlock(int id, B newBlock);

    /**
     * The blocks on the paths from the left block to the right block: the blocks reached from the left
     * block intersected with the blocks reaching the right block, keeping only known block ids. Results
     * are cached per block pair.
     * @return The intersection, or null if the right block is not reached from the left block.
     */
    public Set<Integer> getBlocksBetween(int leftId, int rightId)
    {
        BasicBlock2 left = getBlock(leftId);
        BasicBlock2 right = getBlock(rightId);

        BlockPairKey queryKey = new BlockPairKey(this, leftId, rightId);
        Set<Integer> result;
        // containsKey separates a cached null result from a missing entry, so null results are not
        // computed again.
        if (intersectionCache.containsKey(queryKey))
        {
            result = intersectionCache.get(queryKey);
        } else
        {
            BitSet leftValues = left.reachedBlocks;
            BitSet rightValues = right.reachingBlocks;
            // The two directions are expected to agree: the left reached set holds the right id
            // exactly when the right reaching set holds the left id.
            assert left.reachedBlocks.get(rightId) == right.reachingBlocks.get(leftId);

            if (left.reachedBlocks.get(rightId))
            {
                result = new TreeSet<Integer>();

                // Bits beyond the shorter set's length are clear in that set, so they cannot be in
                // the intersection.
                int bitFound = Math.min(leftValues.length(), rightValues.length());
                for (int r = 0; r < bitFound; r++)
                {
                    if (leftValues.get(r) && rightValues.get(r))
                    {
                        // Drops ids of blocks that are no longer in the container.
                        if (blocksById.containsKey(r))
                            result.add(r);
                    }
                }

                intersectionCache.put(queryKey, result);
            } else
            {
                result = null;
            }
            intersectionCache.put(queryKey, result);
        }
        return result;
    }


    /** Invalidate the cached getBlocksBetween results. */
    public void clearIntersectionCache()
    {
        intersectionCache.clear();
    }


    /**
     * Return the single successor of the given block if that successor has a single entry of its own,
     * otherwise null.
     */
    public B getSoleSuccessorChecked(int id)
    {
        // Uses the successors set. It must hold exactly one id, and that block must have exactly
        // one predecessor.
        B block = getBlock(id);
        if (block.successors.size() == 1)
        {
            B keyBlock = getBlock(block.successors.first());
            if (keyBlock.predecessors.size() == 1)
            {
                return keyBlock;
            }
        }

        return null;
    }


    /**
     * Return the sole target block of the given block. This method does not check whether the given block is really
     * the sole predecessor.
     */
    public B getSoleSuccessor(int id)
    {
        // Same lookup as getSoleSuccessorChecked without the predecessor count check.
        B block = getBlock(id);
        if (block.successors.size() == 1)
        {
            return getBlock(block.successors.first());
        }
        return null;
    }


    public boolean isSoleSuccessor(B block, B successor)
    {
        assert successor != null;
        // Compares identity, so a null from the lookup gives false because successor is asserted
        // non-null.
        return getSoleSuccessorChecked(block.index) == successor;
    }


    public void dump(PrintStream printTo, String label)
    {
        // Flushes the standard streams first so that earlier buffered output appears before the
        // dump.
        System.out.flush();
        System.err.flush();

        // Builds the whole text in memory and prints it at once, so the dump is not interleaved
        // with other output.
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        try
        {
            writer.println(">> Dumping a container of " + getBlocks().size() + " blocks.");
            writer.println(">> msg=" + label);
            writer.println(">> entry block is " + entryBlockId + "; exit block is " + exitBlockId);

            for (BasicBlock2 block : blocks)
                block.emitBody(new IndentedWriter(writer), this);

            writer.println(">> end");
        } finally
        {
            FileUtils.closeQuietly(writer);
        }

        printTo.print(out.toString());
        printTo.flush();
    }


    public void dumpTestCode(PrintStream printTo, String label)
    {
        System.out.flush();
        System.err.flush();

        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        try
        {
            writer.println(">> Dumping test code for a container of " + getBlocks().size() + " blocks.");
            writer.println(">> msg=" + label);
            writer.println(">> entry block is " + entryBlockId + "; exit block is " + exitBlockId);

            for (BasicBlock2 block : blocks)
            {
                block.emitTail(new IndentedWriter(writer), this);
            }

            writer.println(">> end");
        } finally
        {
            FileUtils.closeQuietly(writer);
        }

        printTo.print(out.toString());
        printTo.flush();
    }


    // Other names the callers use for the members above.
    public List<B> getBlockList() { return getBlocks(); }
    public List<B> getRegions() { return getBlocks(); }
    public List<B> getNodes() { return getBlocks(); }
    public List<B> blocks() { return getBlocks(); }
    public B get(int id) { return getBlock(id); }
    public B blockAt(int id) { return getBlock(id); }
    public B getRegion(int id) { return getBlock(id); }
    public boolean hasBlock(int id) { return containsBlock(id); }
    public void register(B block) { addBlock(block); }
    public void addRegion(B block) { addBlock(block); }
    public void removeBlock(int id) { removeBlockById(id); }
    public int newId() { return allocateBlockId(); }
    public B createBlock() { return newBlock(); }
    /** The block that a forwarding block (one incoming and one outgoing edge) leads to; null for any other block or an unknown id. */
    public B dereference(int id) { return containsBlock(id) && getBlock(id).predecessors.size() == 1 ? getSoleSuccessor(id) : null; }
    public int getEntryId() { return getEntryBlockId(); }
    public int getExitId() { return getExitBlockId(); }
    public void setEntryId(int id) { setEntryBlockId(id); }
    public void setExitId(int id) { setExitBlockId(id); }


    public boolean isSingleBlock(int suspect)
    {
        // An unset exit block is -1, so this is false for every valid block id until an exit block
        // is set.
        return entryBlockId == suspect && exitBlockId == suspect;
    }
}
