/*
 * Immutable entry adding an integer offset and size and a name to the address string given to
 * UserInput; none of the values are checked.
 */
package obrilia;

public final class NamedOffset extends UserInput {

    private final int offset;
    private final int size;
    private final String name;

    public NamedOffset(final String address, final int offset, final int size, final String name) {
        super(address);

        this.offset = offset;
        this.size = size;
        this.name = name;
    }

    public int getOffset() {
        return offset;
    }

    public int getSize() {
        return size;
    }

    public String getName() {
        return name;
    }
}
