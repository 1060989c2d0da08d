/*
 * Holds TypedName entries in a list created only on the first add, so every reading method treats
 * a null list as empty.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The alternatives of a union, as name and type pairs. Same null-when-empty backing list as
 * MemberList.
 */
public final class FieldLocationList {
    private List items;

    public void add(TypedName entry) {
        if (items == null) {
            items = new ArrayList();
        }
        items.add(entry);
    }

    /**
     * Before any add the list is null, so this throws NullPointerException rather than
     * IndexOutOfBoundsException.
     */
    public TypedName get(int index) {
        return (TypedName) items.get(index);
    }

    public int size() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public void sort(Comparator comparator) {
        if (items == null) {
            return;
        }
        Collections.sort(items, comparator);
    }

    public String toString() {
        if (items == null) {
            return "[]";
        }
        return items.toString();
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FieldLocationList)) return false;

        FieldLocationList otherList = (FieldLocationList) other;
        // With only add available, a non-null list is never empty, so a null check on either side
        // decides equality for unfilled lists.
        if (otherList.items == null || items == null) return otherList.items == items;
        return otherList.items.equals(items);
    }

    public int hashCode() {
        // Zero for a null list matches equals, which treats two null lists as equal.
        return items != null ? items.hashCode() : 0;
    }
}
