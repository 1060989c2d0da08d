package obrilia;

public class JumpTableEntry extends UserInput {

    private final Address symbol;
    private final int start;
    private final int end;

    public JumpTableEntry(final String address, final Address symbol, final int start, final int end) {
        super(address);
        this.symbol = symbol;
        this.start = start;
        this.end = end;
    }

    /**
     * Compares only symbol, start and end; the address given to UserInput is not part of equality.
     * A subclass instance is never equal.
     */
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final JumpTableEntry indexRange = (JumpTableEntry) o;

        if (start != indexRange.start) return false;
        if (end != indexRange.end) return false;
        if (symbol != null ? !symbol.equals(indexRange.symbol) : indexRange.symbol != null) return false;

        return true;
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike.
     */
    public int hashCode() {
        int result = symbol != null ? symbol.hashCode() : 0;
        result = 31 * result + start;
        result = 31 * result + end;
        return result;
    }

    public Address getSymbol() {
        return symbol;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /** The [jumpTable] names: address of the jump, entry count and stride. */
    public Address getAddress() { return symbol; }

    public int getCount() { return start; }

    public int getStride() { return end; }
}
