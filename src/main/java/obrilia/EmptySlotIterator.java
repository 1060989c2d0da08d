/*
 * Iterator that SlotList returns when it has no backing list: hasNext is always false, and next
 * throws NoSuchElementException by way of nextSlot.
 */
package obrilia;

import java.util.Iterator;
import java.util.NoSuchElementException;

class EmptySlotIterator implements Iterator {
    final SlotList list;

    EmptySlotIterator(SlotList list) {
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    public Slot nextSlot() {
        throw new NoSuchElementException();
    }

    @Override
    public void remove() {
        throw new RuntimeException();
    }

    @Override
    public Object next() {
        return nextSlot();
    }
}
