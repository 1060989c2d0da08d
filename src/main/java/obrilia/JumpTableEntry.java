package obrilia;

public class JumpTableEntry extends UserInput {

    private final Address address;
    private final int count;
    private final int stride;

    public JumpTableEntry(final String label, final Address address, final int count, final int stride) {
        super(label);
        this.address = address;
        this.count = count;
        this.stride = stride;
    }

    /**
     * Compares only address, count and stride; the label given to UserInput is not part of equality.
     * A subclass instance is never equal.
     */
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final JumpTableEntry entry = (JumpTableEntry) o;

        if (count != entry.count) return false;
        if (stride != entry.stride) return false;
        // Null-safe comparison: two entries whose addresses are both null count as equal.
        if (address != null ? !address.equals(entry.address) : entry.address != null) return false;

        return true;
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike.
     */
    public int hashCode() {
        // A null address hashes as 0, which matches equals treating two null addresses as equal.
        int result = address != null ? address.hashCode() : 0;
        // Example: address hash 5, count 4 and stride 2 give (5*31+4)*31+2 = 4931.
        result = 31 * result + count;
        result = 31 * result + stride;
        return result;
    }

    /** The [jumpTable] names: address of the table, entry count and stride. */
    public Address getAddress() { return address; }

    public int getCount() { return count; }

    public int getStride() { return stride; }
}
