/*
 * Immutable entry pairing the address string passed to UserInput with an integer index and a name.
 */
package obrilia;

public final class IndexedName extends UserInput {

    private final int index;
    private final String name;

    public IndexedName(final String address, final int index, final String name) {
        super(address);
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
