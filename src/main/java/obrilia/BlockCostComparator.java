/*
 * Orders duplication candidates by (callCount − 1) × blockSize, smallest first, and breaks ties by
 * ascending block id.
 */
package obrilia;

import java.util.Comparator;

class BlockCostComparator implements Comparator
{

    public int compareCost(final Candidate candidate1, final Candidate candidate2)
    {
        // Example: callCount 3 and blockSize 4 give cost 8, so this candidate sorts before one
        // with callCount 2 and blockSize 10, which costs 10.
        final int cost1 = (candidate1.callCount - 1) * candidate1.blockSize;
        final int cost2 = (candidate2.callCount - 1) * candidate2.blockSize;
        if (cost1 < cost2)
            return -1;
        else if (cost1 > cost2)
            return 1;
        else
            return candidate1.blockId - candidate2.blockId;
    }

    public int compare(final Object o1, final Object o2)
    {
        return compareCost((Candidate) o1, (Candidate) o2);
    }

}
