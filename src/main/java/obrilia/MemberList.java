/*
 * Ordered list of MemberEntry objects whose backing list stays null while the list is empty. The
 * backing list is created on the first add or insert, and it is dropped again when removeAt takes
 * out the last entry or when clear is called. The read methods treat null as empty, while get, set
 * and remove(entry) index straight into it and so throw NullPointerException on an empty list.
 * Equality compares the backing lists in order and treats two empty lists as equal.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class MemberList {
    private static final Logger LOG = Logger.forClass(MemberList.class);
    private List items;

    public void add(MemberEntry entry) {
        if (items == null) {
            items = new ArrayList();
        }
        items.add(entry);
    }

    public void addAll(MemberList source) {
        for (int i = 0; i < source.size(); i++) {
            add(source.get(i));
        }
    }

    public void insert(int index, MemberEntry entry) {
        if (items == null) {
            items = new ArrayList();
        }
        items.add(index, entry);
    }

    public void insertAll(int index, MemberList source) {
        // Inserting in reverse at one fixed index keeps the source order: source [a, b] inserted
        // at index 1 of [x, y] gives [x, b, y] and then [x, a, b, y].
        for (int i = source.size() - 1; i >= 0; --i) {
            insert(index, source.get(i));
        }
    }

    public void set(int index, MemberEntry entry) {
        items.set(index, entry);
    }

    public MemberEntry get(int index) {
        return (MemberEntry) items.get(index);
    }

    public MemberEntry getLast() {
        assert size() > 0;
        return get(size() - 1);
    }

    public int size() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public MemberEntry removeAt(int index) {
        MemberEntry removed = (MemberEntry) items.remove(index);
        if (items.isEmpty()) {
            items = null;
        }
        return removed;
    }

    public void remove(MemberEntry entry) {
        // Removes only the first equal entry, and equality ignores names.
        int index = items.indexOf(entry);
        if (index != -1) {
            removeAt(index);
        }
    }

    public void removeAll(MemberList list) {
        // Stops once removals have emptied the list, because remove would otherwise index a null
        // backing list.
        for (int i = 0; i < list.size() && items != null; i++) {
            remove(list.get(i));
        }
    }

    public MemberEntry removeLast() {
        return removeAt(size() - 1);
    }

    public boolean contains(MemberEntry entry) {
        if (items == null) {
            return false;
        }
        return items.contains(entry);
    }

    public String toString() {
        if (items == null) {
            return "[]";
        }
        return items.toString();
    }

    public int indexOf(MemberEntry entry) {
        if (items == null) {
            return -1;
        }
        return items.indexOf(entry);
    }

    public void clear() {
        items = null;
    }

    public void sort(Comparator comparator) {
        if (items == null) {
            return;
        }
        Collections.sort(items, comparator);
    }

    public void makeUnmodifiable() {
        if (items == null) {
            return;
        }
        // Wraps the backing list so any later change through it is rejected.
        items = Collections.unmodifiableList(items);
    }

    public boolean equals(Object other) {
        if (this == other) return true;

        // Expects another MemberList; the cast rejects any other type with ClassCastException.
        MemberList otherList = (MemberList) other;
        if (otherList.items == null && items == null) return true;
        if (otherList.items != null && items != null) {
            if (otherList.items.equals(items)) return true;
        }
        return false;
    }

    public int hashCode() {
        // Gives 0 for an empty list, which keeps it consistent with equals treating two empty
        // lists as equal.
        return items != null ? items.hashCode() : 0;
    }
}
