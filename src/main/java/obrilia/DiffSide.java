/*
 * Holds one side of a DiffEngine comparison: each element's code, the compacted codes the search
 * works on (uniqueLines, with uniqueIndexes giving original positions) and the modified flags. The
 * constructor codes elements through the engine's shared table; discardConfusingLines, called with
 * the opposite side once both exist, decides which elements skip the search and pre-flags them;
 * after the search, slideMatches shifts runs of flags.
 */
package obrilia;

import java.util.Map;

final class DiffSide {

    final int size;
    private final int hashes[];
    final int uniqueLines[];
    final int uniqueIndexes[];
    int uniqueCount;
    /**
     * Element i lives at index i + 1; slots 0 and size + 1 stay false and end the flag scans in
     * slideMatches and the builders.
     */
    boolean modified[];
    final DiffEngine owner;

    final void allocateFlags() {
        modified = new boolean[size + 2];
    }

    /**
     * Sized by the engine's symbolCount, so it is only valid once both sides are constructed.
     */
    final int[] countHashes() {
        int repeats[] = new int[owner.symbolCount];
        for (int i = 0; i < size; i++)
            repeats[hashes[i]]++;

        return repeats;
    }

    final void discardConfusingLines(DiffSide _pother) {
        allocateFlags();
        byte discarded[] = classifyLines(_pother.countHashes());
        discardRuns(discarded);
        assignLines(discarded);
    }

    /**
     * Marks 1 for a code absent from the other side, 2 for one occurring there more than
     * neighborLimit times, else 0.
     */
    private byte[] classifyLines(int repeats[]) {
        byte discarded[] = new byte[size];
        int hashes[] = this.hashes;
        int neighborLimit = 5;
        // Example: size 1024 gives 16, shifted to 4 and then 1 before reaching 0, so the limit
        // doubles twice to 20.
        for (int sizeThreshold = size / 64; (sizeThreshold >>= 2) > 0; neighborLimit *= 2)
            ;
        for (int idx = 0; idx < size; idx++) {
            if (hashes[idx] == 0)
                continue;
            if (repeats[hashes[idx]] == 0)
                discarded[idx] = 1;
            else if (repeats[hashes[idx]] > neighborLimit)
                discarded[idx] = 2;
        }

        return discarded;
    }

    /**
     * Turns marks into final choices, where 0 keeps an element in the search. Leading and trailing
     * 2s of a marked run are kept, as is every 2 when 2s make up over a quarter of the run;
     * otherwise 2s are kept in stretches of at least nTooLong and near either end until three
     * consecutive 1s or a 1 eight or more places in.
     */
    private void discardRuns(byte discarded[]) {
        withinOuter:
        for (int iOrigin = 0; iOrigin < size; iOrigin++) {
            if (discarded[iOrigin] == 2) {
                discarded[iOrigin] = 0;
            } else if (discarded[iOrigin] != 0) {
                int nConfusing = 0;
                int iEnd;
                for (iEnd = iOrigin; iEnd < size && discarded[iEnd] != 0; iEnd++)
                    if (discarded[iEnd] == 2)
                        nConfusing++;

                while (iEnd > iOrigin && discarded[iEnd - 1] == 2) {
                    iEnd--;
                    discarded[iEnd] = 0;
                    nConfusing--;
                }
                int iLen = iEnd - iOrigin;
                if (nConfusing * 4 <= iLen) {

                    int nTooLong = 1;
                    // Example: iLen 64 gives 16, then 4 and 1, so nTooLong becomes 4 + 1 = 5.
                    for (int sizeThreshold = iLen / 4; (sizeThreshold >>= 2) > 0; nTooLong *= 2)
                        ;
                    nTooLong += 1;
                    int j = 0;
                    for (int k = 0; k < iLen; k++) {
                        if (discarded[iOrigin + k] != 2) {
                            j = 0;
                            continue;
                        }
                        // Once a stretch of 2s reaches nTooLong, k jumps back before it and j
                        // stays past the limit, so the rescan keeps every 2 from the stretch start
                        // until the next non-2.
                        if (nTooLong == ++j)
                            k -= j;
                        else if (nTooLong < j)
                            discarded[iOrigin + k] = 0;
                    }

                    int nPreviousNonConfusing = 0;
                    int k = 0;
                    do {
                        if (k >= iLen)
                            break;
                        if (k >= 8 && discarded[iOrigin + k] == 1)
                            break;
                        if (discarded[iOrigin + k] == 2) {
                            nPreviousNonConfusing = 0;
                            discarded[iOrigin + k] = 0;
                        } else if (discarded[iOrigin + k] == 0)
                            nPreviousNonConfusing = 0;
                        else
                            nPreviousNonConfusing++;
                        if (nPreviousNonConfusing == 3) {
                            break;
                        }
                        k++;
                    } while (true);

                    // iOrigin now sits on the run's last element, so this mirrored scan starts
                    // there and the outer loop resumes just after the run.
                    iOrigin += iLen - 1;
                    int nNextNonConfusing = 0;
                    k = 0;
                    do {
                        if (k >= iLen)
                            continue withinOuter;
                        if (k >= 8 && discarded[iOrigin - k] == 1)
                            continue withinOuter;
                        if (discarded[iOrigin - k] == 2) {
                            nNextNonConfusing = 0;
                            discarded[iOrigin - k] = 0;
                        } else if (discarded[iOrigin - k] == 0)
                            nNextNonConfusing = 0;
                        else
                            nNextNonConfusing++;
                        if (nNextNonConfusing == 3)
                            continue withinOuter;
                        k++;
                    } while (true);
                }
                while (iEnd > iOrigin) {
                    iEnd--;
                    if (discarded[iEnd] == 2)
                        discarded[iEnd] = 0;
                }
            }
        }
    }

    /**
     * Copies the codes of kept elements into uniqueLines in order with their positions in
     * uniqueIndexes, and flags every discarded one as modified. Example: marks 0, 1, 0 keep
     * elements 0 and 2, giving uniqueIndexes 0, 2 and modified[2] set.
     */
    private void assignLines(byte in_unreal_discarded[]) {
        int nUnique = 0;
        for (int i = 0; i < size; i++) {
            if (in_unreal_discarded[i] == 0) {
                uniqueLines[nUnique] = hashes[i];
                uniqueIndexes[nUnique++] = i;
                continue;
            }
            modified[1 + i] = true;
        }

        uniqueCount = nUnique;
    }

    DiffSide(DiffEngine owner, Object in_lines[], Map table) {
        Integer value = null;
        this.owner = owner;
        size = in_lines.length;
        hashes = new int[size];
        uniqueLines = new int[size];
        uniqueIndexes = new int[size];
        for (int i = 0; i < in_lines.length; i++) {
            if ((value = (Integer) table.get(in_lines[i])) == null)
                table.put(in_lines[i], hashes[i] = owner.symbolCount++);
            else
                hashes[i] = value.intValue();
        }
    }

    /**
     * Shifts each run of modified elements on this side one place later while the element just
     * after it has the run's first code and the paired element on the other side is unmodified,
     * which keeps the same values unmatched. Example: codes A B A with elements 0 and 1 modified
     * can become elements 1 and 2 modified.
     */
    final void slideMatches(DiffSide in_pother) {
        int iPos = 0;
        int jPos = 0;
        boolean arrangeds[] = this.modified;
        boolean others[] = in_pother.modified;
        int arraySize = this.size;
        int iBackBoundary = -1;
        int jBackBoundary = -1;
        do {
            for (; iPos < arraySize && !arrangeds[1 + iPos]; iPos++)
                for (; others[1 + jPos++]; jBackBoundary = jPos)
                    ;

            if (iPos == arraySize)
                return;
            int iFirst = iPos;
            int jFirst = jPos;
            while (true) {
                for (; iPos < arraySize && arrangeds[1 + iPos]; iPos++)
                    ;
                int iAfterFirst = iPos;
                if (iAfterFirst == arraySize
                        || hashes[iFirst] != hashes[iAfterFirst]
                        || others[1 + jPos]
                        || (iBackBoundary >= 0 && iFirst == iBackBoundary)
                        || (jBackBoundary >= 0 && jFirst == jBackBoundary)) {
                    iBackBoundary = iPos;
                    jBackBoundary = jPos;
                    break;
                }
                arrangeds[1 + iAfterFirst] = true;
                arrangeds[1 + iFirst++] = false;
                iPos++;
                jPos++;
            }
        } while (true);
    }
}
