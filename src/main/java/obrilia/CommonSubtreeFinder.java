package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups candidate nodes by class and compares same-class trees to count shared structure.
 */
public class CommonSubtreeFinder {

    private static final Logger LOG
        = Logger.getLogger(CommonSubtreeFinder.class);

    private final List nodes;
    private final int minSize;

    /**
     * @param nodes the candidate nodes
     * @param minSize the minimum operand count of a considered node
     */
    public CommonSubtreeFinder(List nodes, int minSize) {
        this.nodes = nodes;
        this.minSize = minSize;
    }

    public void collapseDuplicates() {
        List filtered = new ArrayList();
        for (Expression2 n : (List<Expression2>) nodes) {
            // Nodes with fewer than minSize operands are dropped before grouping.
            if (n.countOperands(false) >= minSize) {
                filtered.add(n);
            }
        }

        Map/*<Class,List<Expression2>>*/ m = new HashMap();

        for (Expression2 n : (List<Expression2>) filtered) {
            Class c = n.getClass();
            List list = (List) m.get(c);
            if (list == null) {
                list = new ArrayList();
                m.put(c, list);
            }
            list.add(n);
        }

        for (Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            List list = (List) e.getValue();
            // Removing a single-node group from the map does not skip it; markDuplicates and
            // countCommonSubtrees still run on it.
            if (list.size() < 2) {
                it.remove();
            }
            markDuplicates(list);
            countCommonSubtrees(list);
        }
    }

    /**
     * Marks all nodes in the given list to be duplicates if applicable.
     * @param nodes a list of nodes
     */
    static void markDuplicates(List nodes) {
        // Counting relies on Expression2 equals and hashCode, so structurally equal nodes share
        // one count.
        Map counter = new HashMap();
        for (Expression2 n : (List<Expression2>) nodes) {
            Integer count = (Integer) counter.get(n);
            if (count == null) {
                counter.put(n, 1);
            } else {
                counter.put(n, count + 1);
            }
        }
        for (Map.Entry e : (Set<Map.Entry>) counter.entrySet()) {
            int count = (Integer) e.getValue();
            if (count < 2) {
                continue;
            }
            ((Expression2) e.getKey()).countOperands(false);
        }
    }

    /**
     * Counts the number of identical subtrees for each pair of trees in
     * the given list.
     * @param nodes the trees to compare
     */
    private void countCommonSubtrees(List nodes) {
        // Every unordered pair is compared once, giving n*(n-1)/2 comparisons for n nodes.
        for (int i = 0; i < nodes.size(); i++) {
            Expression2 n1 = (Expression2) nodes.get(i);
            for (int j = i + 1; j < nodes.size(); j++) {
                int commonNodes = countCommonNodes(
                    n1, (Expression2) nodes.get(j));
                if (commonNodes < 4) {
                    continue;
                }
            }
        }
    }

    /**
     * Count the number of common leaves or nodes of two given trees.
     * <p>
     * Note that the method does not return when tree cycles occur.
     * </p>
     * @param n1 the first tree
     * @param n2 the second tree
     * @return the total number of common subnodes between the two trees
     */
    private int countCommonNodes(Expression2 n1, Expression2 n2)
    {
        // Composites match position by position only when child counts agree; each matching
        // composite adds 1 plus its children's matches.
        if (n1 instanceof CompositeExpr && n2 instanceof CompositeExpr) {
            CompositeExpr nc1 = (CompositeExpr) n1;
            CompositeExpr nc2 = (CompositeExpr) n2;
            if (nc1.childCount() != nc2.childCount()) {
                return 0;
            }

            int cnt = 1;
            for (int i = 0; i < nc1.childCount(); i++) {
                int cnt2 = countCommonNodes(nc1.getChild(i),
                    nc2.getChild(i));
                cnt += cnt2;
            }
            return cnt;
        } else {
            // Leaves count only when both are atoms and equal; a composite against an atom gives
            // 0.
            if (n1 instanceof Atom && n2 instanceof Atom && n1.equals(n2)) {
                return 1;
            }
            return 0;
        }
    }

}
