/*
 * Builds a balanced binary search tree over DataRange values and finds the range that contains a
 * position. The constructor copies and sorts the input, rejects overlapping neighbours, then
 * recursively makes each middle element a subtree root. When assertions are enabled,
 * RangeTreeNode.checkOrder then verifies the start ordering.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class RangeTree {
    private final RangeTreeNode root;

    public RangeTree(List xs) {
        // Sorting a copy leaves the caller's list untouched, and the elements must be mutually
        // comparable.
        List list = new ArrayList(xs);
        Collections.sort(list);
        checkOverlaps(list);
        this.root = build(list);
        if (this.root != null) {
            this.root.checkOrder();
        }
    }

    /**
     * Only neighbours in sorted order are compared, and the first overlapping pair aborts
     * construction with both ranges named in the message.
     */
    private void checkOverlaps(List list) {
        for (int i = 0; i < list.size() - 1; i++) {
            DataRange r1 = (DataRange) list.get(i);
            DataRange r2 = (DataRange) list.get(i + 1);
            if (r1.overlaps(r2)) {
                throw new RuntimeException("Ranges " + r1 + " and " + r2 + " overlap.");
            }
        }
    }

    /**
     * Returns null for an empty tree or when the descent reaches a missing child without any range
     * containing l.
     */
    @Nullable
    public DataRange find(long l) {
        if (this.root == null) {
            return null;
        }
        RangeTreeNode q = this.root;
        while (true) {
            if (q == null) {
                return null;
            }
            if (q.range.contains(l)) {
                return q.range;
            }
            // Values left of the start go left; a value inside the range but not contained means
            // DataRange.contains and getEnd disagree.
            if (l < q.range.getStart()) {
                q = q.left;
            } else if (l < q.range.getEnd()) {
                throw new RuntimeException("assertion error");
            } else {
                q = q.right;
            }
        }
    }

    private RangeTreeNode build(List list) {
        if (list.isEmpty()) {
            return null;
        }
        // The middle index becomes the root: for five ranges, index 2 is the root, indices 0–1 go
        // left and 3–4 go right, which keeps the depth logarithmic.
        int size = list.size() / 2;
        RangeTreeNode a = new RangeTreeNode((DataRange) list.get(size));
        // A single element gets no children, which skips building two empty sublists.
        if (list.size() > 1) {
            a.left = build(list.subList(0, size));
            a.right = build(list.subList(size + 1, list.size()));
        }
        return a;
    }
}
