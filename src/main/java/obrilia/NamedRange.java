/*
 * Immutable entry adding start and end integers and a text to the address string given to
 * UserInput; start and end are not checked against each other.
 */
package obrilia;

public final class NamedRange extends UserInput {

    private final int start;
    private final int end;
    private final String text;

    public NamedRange(final String address, final int start, final int end, final String text) {
        super(address);
        this.start = start;
        this.end = end;
        this.text = text;
    }


    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public String getText() {
        return text;
    }
}
