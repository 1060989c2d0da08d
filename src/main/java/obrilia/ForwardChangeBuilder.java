/*
 * Walks both flag arrays from the start in step, pairing unmodified elements; wherever either side
 * is modified it records a Change with both run starts and the deleted and inserted run lengths.
 * Each Change is prepended, so the list runs from the last hunk back to the first.
 */
package obrilia;

final class ForwardChangeBuilder implements ChangeBuilder {

    public Change buildChanges(boolean arrangeds[], int arrangedSize,
            boolean others[], int otherSize) {
        Change shead = null;
        int outerIndex = 0;
        int innerIndex = 0;
        do {
            if (outerIndex >= arrangedSize && innerIndex >= otherSize)
                break;
            if (!arrangeds[1 + outerIndex] && !others[1 + innerIndex]) {
                outerIndex++;
                innerIndex++;
            } else {
                int nInnerScan = outerIndex;
                int nBackScan = innerIndex;
                for (; arrangeds[1 + outerIndex];)
                    outerIndex++;

                for (; others[1 + innerIndex];)
                    innerIndex++;

                shead = new Change(nInnerScan, nBackScan, outerIndex - nInnerScan,
                        innerIndex - nBackScan, shead);
                outerIndex++;
                innerIndex++;
            }
        } while (true);
        return shead;
    }
}
