package obrilia;

/**
 * Object for tracking if anything changed during processing.
 *
 */
public class ChangeTracker {
    /**
     * The block is stored but not read by any method here.
     */
    private final BasicBlock3 block;
    private boolean modified;

    public ChangeTracker(BasicBlock3 block) {
        this.block = block;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Once set, the flag is never cleared.
     */
    public void markModified() {
        modified = true;
    }

}
