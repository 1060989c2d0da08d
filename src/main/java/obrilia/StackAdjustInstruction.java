package obrilia;

/**
 * A statement that records a change of the stack pointer by a number of bytes (negative when the
 * stack grows).
 */
public abstract class StackAdjustInstruction extends Statement {
    private final int amount;

    protected StackAdjustInstruction(int amount) {
        super(EffectKind.NORMAL);
        this.amount = amount;
    }

    public int getAmount() {
        return amount;
    }

    /** Another name for getAmount. */
    public int getAdjustment() {
        return amount;
    }

    @Override
    public int hashCode() {
        // The amount alone is the hash, which is consistent with equals.
        return amount;
    }

    @Override
    public boolean equals(Object o) {
        // Needs the exact same class, so different subclasses with equal amounts are not equal.
        return o != null && o.getClass() == getClass() && ((StackAdjustInstruction) o).amount == amount;
    }

    @Override
    public String toString() {
        // A negative amount prints as e.g. "STACK + -4".
        return "STACK + " + amount;
    }
}
