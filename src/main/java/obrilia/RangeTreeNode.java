/*
 * Holds one range and its two child links in the tree that RangeTree builds and searches.
 */
package obrilia;

/**
 * Node in the binary tree of ranges
 */
class RangeTreeNode {

    final DataRange range;

    RangeTreeNode left, right;

    RangeTreeNode(DataRange range) {
        this.range = range;
    }

    /**
     * Recursively asserts that each left child starts strictly before its parent and each right
     * child strictly after it. It compares only direct children and does nothing when assertions
     * are disabled.
     */
    final void checkOrder() {
        if (left != null) {
            assert (left.range.getStart() < range.getStart()) : "left " + left.range + " does not start before " + range;
            left.checkOrder();
        }
        if (right != null) {
            assert (right.range.getStart() > range.getStart()) : "right " + right.range + " does not start after " + range;
            right.checkOrder();
        }
    }
}
