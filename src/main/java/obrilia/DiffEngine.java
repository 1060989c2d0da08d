/*
 * Computes which elements differ between two object arrays. The constructor codes every element of
 * both arrays through one shared HashMap, so equal elements get equal codes on both sides.
 * buildChanges has each DiffSide set aside unhelpful elements, runs a divide-and-conquer
 * shortest-edit search over the rest that sets each side's modified flags, slides runs of changes,
 * and hands the flags to a ChangeBuilder. Search scratch arrays are fields, so one instance must
 * not run buildChanges on two threads at once.
 */
package obrilia;

import java.util.HashMap;

public final class DiffEngine {

    int symbolCount;
    public final boolean ignoreLeft;
    public final boolean ignoreRight;
    private int leftHashes[];
    private int rightHashes[];
    private int forwardDiagonals[];
    private int backDiagonals[];
    private int forwardOffset;
    private int backOffset;
    private final DiffSide sides[];
    private int editKind;
    private static final boolean debug = false;
    public static final ChangeBuilder reverseBuilder = new ReverseChangeBuilder();
    public static final ChangeBuilder forwardBuilder = new ForwardChangeBuilder();

    public DiffEngine(Object left[], Object right[]) {
        symbolCount = 1;
        ignoreLeft = false;
        ignoreRight = false;
        sides = new DiffSide[2];
        HashMap table = new HashMap(left.length + right.length);
        sides[0] = new DiffSide(this, left, table);
        sides[1] = new DiffSide(this, right, table);
    }

    /**
     * Grows a forward search from (left0, right0) and a backward one from (left1, right1) one edit
     * per round along diagonals k = i - j, keeping the left index reached on each diagonal at
     * offset + k. It returns the diagonal where the two meet and leaves that path's edit count in
     * editKind; the loop has no other exit.
     */
    private int findMiddleSnake(int left0, int left1, int right0, int right1) {
        int forward[] = forwardDiagonals;
        int backward[] = backDiagonals;
        int lhs[] = leftHashes;
        int rhs[] = rightHashes;

        // Diagonal range of the box. Example: left 0..3 and right 0..2 give k from -2 to 3.
        final int minLine = left0 - right1;
        final int maxLine = left1 - right0;
        final int forwardL = left0 - right0;
        final int backwardL = left1 - right1;
        int bothLow = forwardL;
        int bothHigh = forwardL;
        int forwardLow = backwardL;
        int backwardHigh = backwardL;
        // Parity of the gap between the start diagonals decides which pass can detect a meeting:
        // only the forward pass when odd, only the backward pass when even.
        boolean odd = (forwardL - backwardL & 1) != 0;
        forward[forwardOffset + forwardL] = left0;
        backward[backOffset + backwardL] = left1;

        for (int depth = 1;; depth++) {
            // Widens the range by one on each side while inside the box, writing -1 just beyond it
            // so that cell never wins; at the box edge the bound steps back instead, keeping k on
            // the parity the loop visits.
            if (bothLow > minLine)
                forward[forwardOffset + --bothLow - 1] = -1;
            else
                bothLow++;
            if (bothHigh < maxLine)
                forward[forwardOffset + ++bothHigh + 1] = -1;
            else
                bothHigh--;

            boolean forwardHasLongSnake = false;

            for (int k = bothHigh; k >= bothLow; k -= 2) {
                // Find end of forward snake
                int iForward;
                // Taking k - 1 means one left element was skipped, so i grows by one; taking k + 1
                // skips a right element and keeps i.
                if (forward[(forwardOffset + k) - 1] >= forward[(forwardOffset + k) + 1])
                    iForward = forward[(forwardOffset + k) - 1] + 1;
                else
                    iForward = forward[(forwardOffset + k) + 1];
                int jForward = iForward - k;
                final int iStart = iForward;
                for (; iForward < left1
                        && jForward < right1 && lhs[iForward] == rhs[jForward];) {
                    iForward++;
                    jForward++;
                }
                if (iForward - iStart > 20)
                    forwardHasLongSnake = true;
                forward[forwardOffset + k] = iForward;
                // The backward search already reached at or below the forward end on this
                // diagonal, so a path of 2 * depth - 1 edits exists.
                if (odd && forwardLow <= k && k <= backwardHigh
                        && backward[backOffset + k] <= forward[forwardOffset
                                + k]) {
                    editKind = 2 * depth - 1;
                    return k;
                }
            }
            if (forwardLow > minLine)
                backward[(backOffset + --forwardLow) - 1] = 0x7fffffff;
            else
                forwardLow++;
            if (backwardHigh < maxLine)
                backward[(backOffset + ++backwardHigh) + 1] = 0x7fffffff;
            else
                backwardHigh--;
            for (int k = backwardHigh; k >= forwardLow; k -= 2) {
                // Find end of backward snake
                int iBackward;
                if (backward[(backOffset + k) - 1] < backward[(backOffset + k)
                        + 1])
                    iBackward = backward[(backOffset + k) - 1];
                else
                    iBackward = backward[(backOffset + k) + 1] - 1;
                int jBackward = iBackward - k;
                final int iStart = iBackward;
                for (; iBackward > left0
                        && jBackward > right0
                        && lhs[iBackward - 1] == rhs[jBackward - 1];) {
                    iBackward--;
                    jBackward--;
                }
                if (iStart - iBackward > 20)
                    forwardHasLongSnake = true;
                backward[backOffset + k] = iBackward;
                if (!odd && bothLow <= k && k <= bothHigh
                        && backward[backOffset + k] <= forward[forwardOffset
                                + k]) {
                    editKind = 2 * depth;
                    return k;
                }
            }
        }
    }

    /**
     * Marks differing elements among left codes [i0, i1) and right codes [j0, j1). After stripping
     * the common prefix and suffix, if one side is empty each remaining element of the other is
     * flagged at its original position plus one; otherwise the range splits at the middle snake
     * and both halves recurse.
     */
    private void diffRange(int i0, int i1, int j0, int j1) {
        int iStart = i0;
        int jStart = j0;
        for (; iStart < i1 && jStart < j1
                && leftHashes[iStart] == rightHashes[jStart]; jStart++)
            iStart++;
        for (; i1 > iStart && j1 > jStart
                && leftHashes[i1 - 1] == rightHashes[j1 - 1]; j1--)
            i1--;
        if (iStart == i1) {
            for (; jStart < j1; jStart++)
                sides[1].modified[1 + sides[1].uniqueIndexes[jStart]] = true;
        } else if (jStart == j1) {
            for (; iStart < i1; iStart++)
                sides[0].modified[1 + sides[0].uniqueIndexes[iStart]] = true;
        } else {
            int d = findMiddleSnake(iStart, i1, jStart, j1);
            int k = editKind;
            // The backward reach on diagonal d gives the split point. Example: d = 1 and ia = 4
            // split at left 4, right 3.
            int ia = backDiagonals[backOffset + d];
            int ba = ia - d;
            if (k == 1) {
                throw new IllegalArgumentException("Empty subsequence");
            } else {
                diffRange(iStart, ia, jStart, ba);
                diffRange(ia, i1, ba, j1);
                return;
            }
        }
    }

    private void discardBothSides() {
        sides[0].discardConfusingLines(sides[1]);
        sides[1].discardConfusingLines(sides[0]);
    }

    private void slideBothSides() {
        sides[0].slideMatches(sides[1]);
        sides[1].slideMatches(sides[0]);
    }

    public final Change buildChanges(boolean forwardChanges) {
        if (forwardChanges)
            return buildChanges(forwardBuilder);
        else
            return buildChanges(reverseBuilder);
    }

    public final Change buildChanges(ChangeBuilder builder) {
        // Must run first: it allocates the modified flags and fills uniqueLines and uniqueCount,
        // which the search reads.
        discardBothSides();
        leftHashes = sides[0].uniqueLines;
        rightHashes = sides[1].uniqueLines;
        // Sentinels go one past each end of k from -rightCount to leftCount, so leftCount +
        // rightCount + 3 cells are needed. Example: counts 3 and 2 give 8 cells with offset 3,
        // covering k from -3 to 4.
        int diagonals = sides[0].uniqueCount + sides[1].uniqueCount + 3;
        forwardDiagonals = new int[diagonals];
        forwardOffset = sides[1].uniqueCount + 1;
        backDiagonals = new int[diagonals];
        backOffset = sides[1].uniqueCount + 1;
        diffRange(0, sides[0].uniqueCount, 0, sides[1].uniqueCount);
        forwardDiagonals = null;
        backDiagonals = null;
        slideBothSides();
        return builder.buildChanges(sides[0].modified, sides[0].size,
                sides[1].modified, sides[1].size);
    }
}
