package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utilities for manipulating syntax trees.
 */
public class NodeUtils {

    private static final Logger LOG
        = Logger.getLogger(NodeUtils.class);

    private NodeUtils() {
    }

    /**
     * Collects the set of all subexpressions reachable from the given
     * nodes
     * @param nodes an ordered sequence of nodes
     * @return all nodes reachable including the given nodes
     */
    public static Set collectNodeSet(List nodes) {
        // A set, so nodes reached from several roots appear once and order is lost.
        Set accum = new HashSet();
        for (Expression2 n : (List<Expression2>) nodes) {
            n.collectSubexpressions(accum);
        }
        return accum;
    }

    /**
     * Collects the nodes visited from the given list of nodes.
     * @param nodes a sequence of nodes
     * @return all nodes reachable including the given nodes
     */
    public static List collectVisited(List nodes) {
        // Unlike collectNodeSet, this keeps the order the visitor recorded, and repeats if the
        // visitor records them.
        ValueList accum = new ValueList();
        for (Expression2 n : (List<Expression2>) nodes) {
            n.accept(accum);
        }
        List visited = new ArrayList();
        for (int i = 0; i < accum.size(); i++) {
            visited.add(accum.get(i));
        }
        return visited;
    }

    public static void intersectInto(Set a, Set b, Set res) {
        // res is cleared first, so it must not be the same set as a or b.
        res.clear();
        for (Expression2 expr : (Set<Expression2>) a) {
            if (b.contains(expr)) {
                res.add(expr);
            }
        }
    }

    public static void registerClasses(Expression2 n) {
        ClassSet set = new ClassSet();
        // Records the class of every node in the tree rooted at n.
        new ClassCollector(set).visit(n);
        for (Class c : (Set<Class>) set.keys()) {
        }
    }

}
