/*
 * Immutable start and length pair; the assertions require a non-negative start and a positive
 * length.
 */
package obrilia;

public class Range {
    public final int start;

    public final int length;

    public Range(int start, int length) {
        assert start >= 0;
        assert length > 0;

        this.start = start;
        this.length = length;
    }
}
