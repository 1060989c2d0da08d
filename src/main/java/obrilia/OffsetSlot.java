/*
 * Immutable entry adding offset, size and slot integers to the string given to UserInput, stored
 * as given without checks.
 */
package obrilia;

public final class OffsetSlot extends UserInput {

    private final int offset;
    private final int size;
    private final int slot;

    public OffsetSlot(final String s, final int offset, final int size, final int slot) {
        super(s);
        this.offset = offset;
        this.size = size;
        this.slot = slot;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public int getSlot() {
        return slot;
    }
}
