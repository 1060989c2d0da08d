package obrilia;

public final class PaddingInstruction extends StackAdjustInstruction {
    public PaddingInstruction(int instructionCount) {
        super(instructionCount);
    }

    @Override
    public void simplify() {
        // cant be simplified, just leave it!
    }

    /**
     * Returning false reports that the rewriter changed nothing.
     */
    @Override
    public boolean applyTransform(Rewriter rewriter) {
        // dont apply transforms
        return false;
    }
}
