/*
 * Immutable span of text given by a line, a start position within that line, and a size. Equality,
 * hashing and ordering all use exactly these three fields.
 */
package obrilia;

import com.google.common.primitives.Ints;

public class TextRegion implements Comparable<TextRegion> {
    private final int line;
    private final int startPos;
    private final int size;

    public TextRegion(int line, int startPos, int size) {
        this.line = line;
        this.startPos = startPos;
        this.size = size;
    }


    public int getLine() {
        return line;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getSize() {
        return size;
    }


    @Override
    public String toString() {
        return "TextRegion{" +
                "line=" + line +
                ", startPos=" + startPos +
                ", size=" + size +
                '}';
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextRegion that = (TextRegion) o;

        return line == that.line && size == that.size && startPos == that.startPos;

    }

    @Override
    public int hashCode() {
        int result = line;
        result = 31 * result + startPos;
        result = 31 * result + size;
        return result;
    }

    /**
     * Orders by line, then start, then size; for example, (4,10,2) sorts before (4,12,1) because
     * the lines tie and 10 < 12. Ints.compare returns only the sign and does not subtract, so
     * extreme values cannot overflow.
     */
    public int compareRegions(TextRegion that) {
        final int lineComp = Ints.compare(this.line, that.line);
        if (lineComp != 0) {
            return lineComp;
        }
        final int startComp = Ints.compare(this.startPos, that.startPos);
        if (startComp != 0) {
            return startComp;
        }
        final int sizeComp = Ints.compare(this.size, that.size);
        if (sizeComp != 0) {
            return sizeComp;
        }
        return 0;  
    }

    public int compareTo(TextRegion that) {
       return this.compareRegions(that);
    }
}
