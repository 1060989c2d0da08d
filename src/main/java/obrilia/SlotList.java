/*
 * Ordered list of Slot objects for a signature's parameters or results, keeping a null backing
 * list while empty. add and insert create the backing list, and removeAt drops it once the last
 * slot goes, as clear does. Iterating an empty list goes through EmptySlotIterator. The query
 * helpers scan the slots through the iterator and check each slot's name or location kind.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SlotList implements Iterable {
    private List items;

    public SlotList() {
    }

    /**
     * Copies the slot references, not the slots themselves, so a later rename of a slot is seen
     * through both lists.
     */
    public SlotList(SlotList source) {
        addAll(source);
    }

    public void add(Slot slot) {
        if (items == null) {
            items = new ArrayList();
        }
        items.add(slot);
    }

    public void addAll(SlotList source) {
        for (int i = 0; i < source.size(); i++) {
            add(source.get(i));
        }
    }

    public void insert(int index, Slot slot) {
        if (items == null) {
            items = new ArrayList();
        }
        items.add(index, slot);
    }

    public void insertAll(int index, SlotList source) {
        // Walking the source backwards while inserting at one fixed index leaves the source slots
        // at that index in their own order.
        for (int i = source.size() - 1; i >= 0; --i) {
            insert(index, source.get(i));
        }
    }

    public void set(int index, Slot slot) {
        // set and get throw NullPointerException on an empty list,
        // because the backing list is null then.
        items.set(index, slot);
    }

    public Slot get(int index) {
        return (Slot) items.get(index);
    }

    public Slot getLast() {
        assert size() > 0;
        return get(size() - 1);
    }

    public int size() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public Slot removeAt(int index) {
        Slot removed = (Slot) items.remove(index);
        if (items.isEmpty()) {
            items = null;
        }
        return removed;
    }

    public void remove(Slot slot) {
        // Relies on equals, so the first slot with the same name and type is removed, whatever its
        // location.
        int index = indexOf(slot);
        if (index != -1) {
            removeAt(index);
        }
    }

    public void removeAll(SlotList list) {
        // Needs no emptiness check: once the list is empty, indexOf returns -1 and remove does
        // nothing.
        for (int i = 0; i < list.size(); i++) {
            remove(list.get(i));
        }
    }

    public Slot removeLast() {
        return removeAt(size() - 1);
    }

    public boolean contains(Slot slot) {
        if (items == null) {
            return false;
        }
        return items.contains(slot);
    }

    public String toString() {
        if (items == null) {
            return "[]";
        }
        return items.toString();
    }

    public int indexOf(Slot slot) {
        if (items == null) {
            return -1;
        }
        return items.indexOf(slot);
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

        SlotList otherList = (SlotList) other;
        if (otherList.items == null && items == null) return true;
        if (otherList.items != null && items != null) {
            if (otherList.items.equals(items)) return true;
        }
        return false;
    }

    public int hashCode() {
        return items != null ? items.hashCode() : 0;
    }

    public boolean containsLocation(VarRef location) {
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            Slot slot = (Slot) iterator.next();
            // Matches on location alone, separately from slot equality, which ignores location.
            if (slot.getLocation().equals(location)) {
                return true;
            }
        }
        return false;
    }

    public Iterator iterator() {
        if (items == null) {
            return new EmptySlotIterator(this);
        }
        return items.iterator();
    }

    @Nullable
    public Slot getNonRegister(int nonRegisterIndex) {
        // Only slots whose location kind is not REGISTER are counted; for kinds REGISTER, X,
        // REGISTER, Y, index 1 returns the Y slot, and an index past the last such slot gives
        // null.
        int count = 0;
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            Slot slot = (Slot) iterator.next();
            if (slot.getLocation().getKind() != OperandKind3.REGISTER) {
                if (count == nonRegisterIndex) {
                    return slot;
                } else {
                    count++;
                }
            }
        }
        return null;
    }

    public int countNonRegister() {
        int count = 0;
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            Slot slot = (Slot) iterator.next();
            if (slot.getLocation().getKind() != OperandKind3.REGISTER) {
                count++;
            }
        }
        return count;
    }

    /**
     * A slot with no name never matches, because equals is called on the non-null argument.
     */
    public boolean hasName(@Nonnull String name) {
        Iterator iterator = iterator();
        while (iterator.hasNext()) {
            Slot slot = (Slot) iterator.next();
            if (name.equals(slot.getName())) {
                return true;
            }
        }
        return false;
    }
}
