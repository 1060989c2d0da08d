/*
 * Walks both flag arrays from the end toward the start, pairing unmodified elements. Flag index f
 * here is element f - 1, so after a modified run is scanned the index rests on the flag before the
 * run, whose number equals the run's first element position; that becomes the Change start.
 * Prepending while walking backwards leaves the list in ascending order.
 */
package obrilia;

final class ReverseChangeBuilder implements ChangeBuilder {

    public Change buildChanges(boolean arrangeds[], int arrangedSize,
            boolean others[], int otherSize) {
        Change shead = null;
        int indexInInner = otherSize;
        int indexInBack = arrangedSize;
        do {
            if (indexInBack < 0 && indexInInner < 0)
                break;
            if (!arrangeds[indexInBack] && !others[indexInInner]) {
                indexInInner--;
                indexInBack--;
            } else {
                int nBackScan = indexInBack;
                int nInnerScan = indexInInner;
                for (; arrangeds[indexInBack];)
                    indexInBack--;

                for (; others[indexInInner];)
                    indexInInner--;

                shead = new Change(indexInBack, indexInInner, nBackScan - indexInBack,
                        nInnerScan - indexInInner, shead);
                indexInInner--;
                indexInBack--;
            }
        } while (true);
        return shead;
    }
}
