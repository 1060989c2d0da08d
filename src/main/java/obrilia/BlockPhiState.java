package obrilia;

import java.util.Set;

/**
 * Per-block state for one register during SSA construction; the names definedBefore and exposed
 * are swapped relative to how they are filled.
 */
class BlockPhiState {
    // Whether the register is used anywhere in the block.
    private final boolean isDefinedInBlock;
    /**
     * Whether the register is used in the block before it is assigned there.
     * If so, the block must keep at least one source.
     */
    final boolean definedBefore;

    /**
     * Whether the register is assigned in the block.
     */
    final boolean exposed;

    /**
     * The blocks that provide the value of the register on entry.
     */
    Set sources;

    /**
     * The current source for this register, -1 if there is none.
     */
    int currentSource;

    /**
     * The replacement for the register for this block.
     */
    Expression2 replacement;
    /**
     * The phi-assigned register for this block.
     */
    Register phiRegister;

    /**
     * Set once the block has been renamed; a block is never renamed twice.
     */
    boolean done;

    BlockPhiState(boolean isDefinedInBlock, boolean definedBefore, boolean exposed, Set sources, int currentSource) {
        this.isDefinedInBlock = isDefinedInBlock;
        this.definedBefore = definedBefore;
        this.exposed = exposed;
        this.sources = sources;
        this.currentSource = currentSource;
    }

    public void checkInvariant() {
        if (definedBefore) {
            // Checked only with assertions enabled; a block that reads before writing must keep a
            // source.
            assert !sources.isEmpty();
        }
    }

}
