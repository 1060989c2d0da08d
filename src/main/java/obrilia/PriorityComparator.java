/*
 * Orders fold candidates by ascending block id; candidates in the same block compare as equal.
 */
package obrilia;

import java.util.Comparator;

class PriorityComparator implements Comparator
{

    public int compareByStart(final FoldCandidate candidate1,
                              final FoldCandidate candidate2)
    {
        return candidate1.blockId - candidate2.blockId;
    }

    public int compare(final Object o1, final Object o2)
    {
        return compareByStart((FoldCandidate) o1, (FoldCandidate) o2);
    }

}
