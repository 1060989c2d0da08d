package obrilia;

public final class PaddingInstruction extends StackAdjustInstruction {
    public PaddingInstruction(int amount) {
        super(amount);
    }

    @Override
    public Statement copy() {
        return new PaddingInstruction(getAmount());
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
