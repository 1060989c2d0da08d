/*
 * Immutable entry storing start and end integers alongside the string given to UserInput.
 */
package obrilia;

public final class Span2 extends UserInput {

    private final int start;
    private final int end;

    public Span2(final String s, final int start, final int end) {
        super(s);
        this.start = start;
        this.end = end;
    }

}
