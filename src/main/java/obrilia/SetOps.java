/*
 * Static helpers that build set difference and intersection of Integer sets as new TreeSets, so
 * results iterate in ascending order and neither input is modified.
 */
package obrilia;

import java.util.Set;
import java.util.TreeSet;

public class SetOps {
    private SetOps() {
    }

    /**
     * Keeps the members of set that set2 lacks; elements of set must be Integers or the loop's
     * cast fails.
     */
    public static Set difference(Set set, Set set2) {
        TreeSet treeSet = new TreeSet();
        for (Integer num : (Set<Integer>)set) {
            if (!set2.contains(num)) {
                treeSet.add(num);
            }
        }
        return treeSet;
    }


    /**
     * Keeps the members of set that set2 also holds, for example {1,2,3} and {2,3,4} give {2,3}.
     */
    public static Set intersection(Set set, Set set2) {
        TreeSet treeSet = new TreeSet();
        for (Integer num : (Set<Integer>)set) {
            if (set2.contains(num)) {
                treeSet.add(num);
            }
        }
        return treeSet;
    }
}
