/*
 * Orders objects by ascending ClassSet rank and breaks ties by comparing their toString results,
 * so both objects must be non-null.
 */
package obrilia;

import java.util.Comparator;

class RankComparator implements Comparator {

    final ClassSet ranker;

    RankComparator(ClassSet ranker) {
        this.ranker = ranker;
    }

    public int compare(Object object, Object object1) {
        final int r0;
        final int r1;
        return (r0 = ranker.rank(object)) < (r1 = ranker.rank(object1)) ? -1 : r0 > r1 ? 1 : object.toString().compareTo(object1.toString());
    }
}
