/*
 * Immutable entry holding two Address values and a text beside the UserInput address string;
 * getStart, getEnd and getLibraryName return the same fields as getFirst, getSecond and getText.
 */
package obrilia;

public final class SymbolPair extends UserInput {

    private final Address first;
    private final Address second;
    private final String text;

    public SymbolPair(final String address, final Address first, final Address second, final String text) {

        super(address);

        this.first = first;
        this.second = second;
        this.text = text;
    }

    public Address getFirst() {
        return first;
    }

    public Address getSecond() {
        return second;
    }

    public String getText() {
        return text;
    }

    /**
     * Compares first, second and text null-safely and ignores the UserInput string, so two entries
     * at different addresses can be equal.
     */
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final SymbolPair that = (SymbolPair) o;

        if (second != null ? !second.equals(that.second) : that.second != null) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        if (first != null ? !first.equals(that.first) : that.first != null) return false;

        return true;
    }

    /**
     * Combines the same three fields with multiplier 31, keeping equal pairs' hashes equal; all
     * three null gives 0.
     */
    public int hashCode() {
        int result = first != null ? first.hashCode() : 0;
        result = 31 * result + (second != null ? second.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }

    public Address getStart() { return first; }

    public Address getEnd() { return second; }

    public String getLibraryName() { return text; }
}
