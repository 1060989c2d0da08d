/*
 * Orders merge candidates: boolean ones first, then longer runs, then lower block id, then lower
 * target id.
 */
package obrilia;

import java.util.Comparator;

class JumpMergeComparator implements Comparator
{

    public int compareJumps(final MergeCandidate candidate1,
                            final MergeCandidate candidate2)
    {
        final boolean bool1 = candidate1.isBoolean();
        final boolean bool2 = candidate2.isBoolean();
        if (bool1 != bool2)
        {
            if (bool1)
                return -1;
            else
                return 1;
        }

        // Longer runs sort first: run lengths 4 and 2 give −1.
        final int length1 = candidate1.runLength();
        final int length2 = candidate2.runLength();
        if (length1 > length2)
            return -1;
        else if (length1 < length2)
            return 1;
        // Ids compare ascending by subtraction; for example, blocks 3 and 5 give −2.
        final int blocksDiff = candidate1.blockId - candidate2.blockId;
        if (blocksDiff != 0)
            return blocksDiff;

        return candidate1.target - candidate2.target;
    }

    public int compare(final Object o1, final Object o2)
    {
        return compareJumps((MergeCandidate) o1, (MergeCandidate) o2);
    }

}
