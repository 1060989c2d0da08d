package obrilia;

import java.util.List;

/**
 * A basic block container which is able to set flags in the contained blocks.
 */
public abstract class FlagContainer extends BlockContainer<BasicBlock3> {
    /**
     * Sets the first flag for all blocks to <code>visited</code>.
     * @param visited The value which is assigned in all basic blocks.
     */
    public void setFlagOne(boolean visited) {
        for (BasicBlock3 bl : (List<BasicBlock3>) getBlocks()) {
            bl.setReachable(visited);
        }
    }

    /**
     * The second flag of all basic blocks is set to <code>visited</code>.
     */
    public void setFlagTwo(boolean visited) {
        for (BasicBlock3 bl : (List<BasicBlock3>) getBlocks()) {
            bl.setRegisterState(visited);
        }
    }

    /**
     * The third flag of all basic blocks is set to <code>visited</code>.
     */
    public void setFlagThree(boolean visited) {
        for (BasicBlock3 bl : (List<BasicBlock3>) getBlocks()) {
            bl.setMemoryState(visited);
        }
    }
}
