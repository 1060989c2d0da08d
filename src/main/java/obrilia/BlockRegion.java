package obrilia;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

/**
 * Represents a basic block inside a region container (i.e. links to a basic block).
 * A BlockRegion always has a single entry and exit region.
 */
public class BlockRegion extends Region {
    /**
     * Id of the basic block that this block region refers to.
     */
    private final int blockId;

    public BlockRegion(SortedSet outgoingEdges, BlockContainer regionContainer, BlockContainer blockContainer, int blockId) {
        super(outgoingEdges, regionContainer, blockContainer);
        this.blockId = blockId;
    }

    public BlockRegion(int regionId, SortedSet outgoingEdges, BlockContainer regionContainer, BlockContainer blockContainer, int blockId) {
        super(regionId, outgoingEdges, regionContainer, blockContainer);
        this.blockId = blockId;
    }

    /**
     * A block region is its own entry and exit.
     */
    @Override
    public BlockRegion getExitBlock() {
        return this;
    }

    @Override
    public BlockRegion getEntryBlock() {
        return this;
    }

    /**
     * Modifies the underlying basic block so that all jumps to other basic blocks
     * are split into three areas. The first area of jumps are only taken when the
     * block IDs in preservedBlockIds are targeted. The second area of jumps contains
     * a single jump that is not a fallthrough. The third area of jumps contains only
     * fallthrough jumps.
     *
     * @param preservedBlockIds  IDs of blocks that should appear as the first set of jumps.
     * @param exclusiveBlockId  if >= 0, this will be the only jump in the second set of jumps
     * @param preserveFallthrough  if true, this block's fallthrough becomes part of this method's
     *   special handling. This will be the last set of jumps.
     * @throws DecompileException  thrown if new blocks had to be created for the desired transformation
     */
    public void resolveLoopEntry(Set<Integer> preservedBlockIds, int exclusiveBlockId, boolean preserveFallthrough) throws DecompileException {
        // Callers must always pass a non-negative exclusive id.
        assert exclusiveBlockId >= 0;
        BasicBlock b = getBlock();

        // The exclusive target joins the set only when the fallthrough is preserved.
        Set<Integer> undesiredIds = new HashSet<>(preservedBlockIds);
        if (preserveFallthrough) {
            undesiredIds.add(exclusiveBlockId);
        }

        for (int i = 0; ; ++i) {
            // End will not be reached - see comment at loop end
            assert i < b.jumps.size() * b.jumps.size() / 2 : "Too many loops " + i;

            // Check if an undesired jump to another block exists
            int x = indexOfIn(b, 0, undesiredIds);
            assert x != -1;
            // This is the first jump after x whose target lies outside the set. If there is none,
            // every jump from x onward targets the set.
            int y = indexOfNotIn(b, x, undesiredIds);
            if (y == -1) {
                if (preserveFallthrough) {
                    // Fix fallthrough to be the last case if it is an exclusive jump
                    int z = indexOfTarget(b, exclusiveBlockId);
                    assert z != -1;
                    int last = b.jumps.size() - 1;
                    if (z != last) {
                        chainJumps(b, z, last);
                    }
                }

                // Check if all jump targets are either in the ignored list or the exclusive jump in n'th place
                boolean x2 = indexOfNotIn(b, 0, undesiredIds) != -1;
                boolean y2 = b.jumps.size() > undesiredIds.size();
                assert x2 == y2 : "x=" + indexOfNotIn(b, 0, undesiredIds) + " y=" + b.jumps.size() + " z=" + undesiredIds.size();

                // Check if there is other calls other than the allowed n+1 calls
                if (x2) {
                    // this block needs splitting!
                    BasicBlock newBlock = (BasicBlock) blockMap.createBlock();
                    // Add all items that need to go somewhere else
                    for (; ; ) {
                        int index = indexOfIn(b, 0, undesiredIds);
                        if (index == -1) {
                            break;
                        }
                        BlockJump jump = b.jumps.remove(index);
                        newBlock.jumps.add(jump);
                    }
                    assert newBlock.jumps.size() == undesiredIds.size();
                    b.jumps.add(new BlockJump(null, newBlock.index));
                    throw new DecompileException("Extracted jumps from block " + b.index + " to newly created block " + newBlock.index);
                }

                if (preserveFallthrough) {
                    // after the transformation, the last jump always contains the preserved jump
                    break;
                }

                // The two last jumps are chained so that the conditional one carries a non-negated
                // condition.
                assert b.jumps.size() >= 2;
                // Fix last 2 cases if the fallthrough is inverse
                int yIndex = b.jumps.size() - 2;
                if (b.jumps.get(yIndex).getCondition() instanceof NotExpr) {
                    chainJumps(b, yIndex, yIndex + 1);
                }
                break;
            }

            // Chain these jumps; this will eventually finish
            chainJumps(b, y - 1, y);
        }
    }

    /**
     * Moves the jump at jumpIndex to position jumpIndex2 and adds its negated
     * condition to the jumps it passes.
     */
    public static void chainJumps(BasicBlock b, int jumpIndex, int jumpIndex2) {
        assert jumpIndex < jumpIndex2;
        int diff = jumpIndex2 - jumpIndex;
        for (int i = 0; i < diff; i++) {
            BlockJump j1 = b.jumps.get(jumpIndex + i);
            BlockJump j2 = b.jumps.get(jumpIndex + i + 1);
            Expression2 notCond = new NotExpr(j1.getCondition().copy());
            notCond.setBoolSize();
            Expression2 simplifiedNot = notCond.simplified();
            BlockJump jmp;
            if (j2.getCondition() == null) {
                jmp = new BlockJump(simplifiedNot, j2.getTarget());
            } else {
                Expression2 andExpr = new AndExpr(simplifiedNot, j2.getCondition());
                andExpr.setBoolSize();
                Expression2 simplifiedAnd = andExpr.simplified();

                jmp = new BlockJump(simplifiedAnd, j2.getTarget());
            }
            // remove at correct position
            b.jumps.remove(jumpIndex + i + 1);
            // ... but insert the new jump before the first one
            b.jumps.add(jumpIndex + i, jmp.simplified());
        }

        // special case: last jump
        if (jumpIndex2 == b.jumps.size() - 1) {
            // replace any conditional jump at the end by an unconditional jump
            BlockJump removed = b.jumps.remove(jumpIndex2);
            b.jumps.add(new BlockJump(null, removed.getTarget()));
        }
    }

    /**
     * These helpers return -1 when no jump matches.
     */
    private int indexOfNotIn(BasicBlock b, int start, Set<Integer> ids) {
        for (int i = start; i < b.jumps.size(); ++i) {
            BlockJump j = b.jumps.get(i);
            if (!ids.contains(j.getTarget())) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfIn(BasicBlock b, int start, Set<Integer> ids) {
        for (int i = start; i < b.jumps.size(); ++i) {
            BlockJump j = b.jumps.get(i);
            if (ids.contains(j.getTarget())) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfTarget(BasicBlock b, int targetId) {
        for (int i = 0; i < b.jumps.size(); ++i) {
            BlockJump j = b.jumps.get(i);
            if (j.getTarget() == targetId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns how many jumps were retargeted.
     */
    private int redirectJumps(int oldTargetId, int newTargetId, BasicBlock block) {
        int count = 0;
        for (BlockJump j : block.jumps) {
            if (j.getTarget() == oldTargetId) {
                j.setTarget(newTargetId);
                count++;
            }
        }
        return count;
    }


    /**
     * Ensures that the blocks in predBlockIds reach this block through a single
     * new intermediate block, unless they already are exactly the calling blocks.
     *
     * @param predBlockIds  IDs of the blocks whose jumps to this block are redirected
     * @throws DecompileException  thrown if a new block was created
     */
    public void interceptCalls(Set<Integer> predBlockIds) throws DecompileException {
        BasicBlock b = getBlock();
        assert b.predecessors.containsAll(predBlockIds)
                : "Block " + blockId + "; called " + b.predecessors + " should contain the blockIds " + predBlockIds;
        if (b.predecessors.equals(predBlockIds)) {
            return; // no interception necessary
        }
        // create new block that receives all jumps to this block
        BasicBlock newBlock = (BasicBlock) blockMap.createBlock();
        // add a jump to be used as the basic block's fallthrough
        newBlock.jumps.add(new BlockJump(null, blockId));
        // fix all jumps to this block
        for (int id : predBlockIds) {
            BasicBlock block = (BasicBlock) blockMap.getBlock(id);
            int count = redirectJumps(blockId, newBlock.index, block);
            assert count == 1;
        }
        throw new DecompileException("Added new block " + newBlock.index + " intercepting calls for block " + blockId + " from blocks " + predBlockIds);
    }

    @Override
    protected String describeContents() {
        return "blockId=" + blockId;
    }


    public int getBlockId() {
        return blockId;
    }

    /**
     * Ensures that the first jump of the block goes to the loop start block.
     * If the block has more than two jumps, all other jumps are moved to a new block.
     *
     * @param loopStartBlockId  ID of the loop start block
     * @throws DecompileException  thrown if a new block was created
     */
    public void isolateJumps(int loopStartBlockId) throws DecompileException {
        BasicBlock b = getBlock();
        BasicBlock extractedBlock = extractLoopJumps(blockMap, b, loopStartBlockId);
        if (extractedBlock != null) {
            throw new DecompileException("Extracted all but one jumps of block " + b.index + " to new block " + extractedBlock.index);
        }
    }

    /**
     * Needs at least two jumps. With exactly two, they are reordered so the loop start comes
     * first, and null is returned. Example with more: [c1→X, c2→L, →Y] becomes [!c1&&c2→L, →new],
     * and new gets [c1→X, →Y].
     */
    public static BasicBlock extractLoopJumps(BlockContainer blocks, BasicBlock block, int loopStartId) {
        assert block.jumps.size() > 1;
        if (block.jumps.size() == 2) {
            int thisId = 0;
            if (block.jumps.get(thisId).getTarget() != loopStartId) {
                assert block.jumps.get(thisId + 1).getTarget() == loopStartId
                        : "Expected a jump to the loop start block (block id=" + loopStartId + ") "
                        + "either as the first or as the second jump of block " + block.index + " but the jumps are "
                        + block.jumps;
                chainJumps(block, thisId, thisId + 1);
            }
            return null;
        }
        Set<Integer> thisBlockId = new HashSet<>();
        thisBlockId.add(loopStartId);
        while (true) {
            int index = indexOfIn(block, 0, thisBlockId);
            assert index != -1;
            // Each chain step moves the loop start jump one place earlier.
            if (index == 0) {
                break;
            }
            chainJumps(block, index - 1, index);
        }

        BasicBlock newBlock = (BasicBlock) blocks.createBlock();
        // by construction, the first jump now targets the loop start block
        for (int i = 1, s = block.jumps.size(); i < s; ++i) {
            BlockJump j = block.jumps.get(i);
            newBlock.jumps.add(j);
        }
        while (block.jumps.size() > 1) {
            block.jumps.remove(1);
        }
        block.jumps.add(new BlockJump(null, newBlock.index));
        return newBlock;
    }


    @Override
    public boolean needsTransform() {
        return !getBlock().body.isEmpty();
    }

    // Other names RegionConstructor uses.
    public void setSuccessors(Set<Integer> preservedBlockIds, int exclusiveBlockId, boolean preserveFallthrough) throws DecompileException { resolveLoopEntry(preservedBlockIds, exclusiveBlockId, preserveFallthrough); }
    public void setPredecessors(Set<Integer> predBlockIds) throws DecompileException { interceptCalls(predBlockIds); }
    public void replaceSuccessor(int from, int to) { redirectTo(from, to); }
    public static void splitJumps(BasicBlock b, int jumpIndex, int jumpIndex2) { chainJumps(b, jumpIndex, jumpIndex2); }

    /** Replaces the jumps of the block by one jump to the given block. */
    public void setSuccessor(int targetBlockId) {
        getBlock().jumps.clear();
        getBlock().jumps.add(new BlockJump(null, targetBlockId));
    }

    public BasicBlock getBlock() {
        return (BasicBlock) blockMap.getBlock(blockId);
    }

    /**
     * Retargets every jump to from, not just the first.
     */
    public void redirectTo(int from, int to) {
        for (BlockJump jump : getBlock().jumps) {
            if (jump.getTarget() == from) {
                jump.setTarget(to);
            }
        }
    }
}
