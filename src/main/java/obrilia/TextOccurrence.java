/*
 * Holds an ordered list of text regions that together form one occurrence, plus a mutable marked
 * flag. Equality and hashing use only the list, and ordering compares regions pairwise, then by
 * list length.
 */
package obrilia;

import com.google.common.primitives.Ints;

import java.util.List;

public class TextOccurrence implements Comparable<TextOccurrence> {
    private final List<TextRegion> textRegions;
    /**
     * Not part of equals, hashCode or compareTo, so changing it leaves an occurrence's place in
     * sets, maps and sorted collections as it was.
     */
    private boolean marked;

    public TextOccurrence(List<TextRegion> textRegions) {
        this.textRegions = textRegions;
    }

    public List<TextRegion> getTextRegions() {
        return textRegions;
    }

    @Override
    public String toString() {
        return "TextOccurrence{" +
                "textRegions=" + textRegions +
                '}';
    }

    public boolean getMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextOccurrence that = (TextOccurrence) o;

        return !(textRegions != null ? !textRegions.equals(that.textRegions) : that.textRegions != null);
    }

    @Override
    public int hashCode() {
        return (textRegions != null ? textRegions.hashCode() : 0);
    }

    /**
     * Lexicographic: the first differing region decides, and otherwise the shorter list sorts
     * first. Example: [(1,0,2)] against [(1,0,2),(3,1,4)] ties on the first region, so sizes 1 and
     * 2 give a negative result.
     */
    public int compareOccurrences(TextOccurrence that) {
        for (int i = 0; i < Math.min(this.textRegions.size(), that.textRegions.size()); i++) {
            final int regionComp = this.textRegions.get(i).compareRegions(that.textRegions.get(i));
            if (regionComp != 0) {
                return regionComp;
            }
        }
        final int sizeComp = Ints.compare(this.textRegions.size(), that.textRegions.size());
        if (sizeComp != 0) {
            return sizeComp;
        }
        return 0;  
    }

    /**
     * Returns zero only for lists of equal length whose regions match field by field, which is
     * when equals is true for non-null lists.
     */
    public int compareTo(TextOccurrence that) {
        return this.compareOccurrences(that);
    }
}
