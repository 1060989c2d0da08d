/*
 * Orders member entries by ascending offset by subtracting one offset from the other; the owning
 * struct is stored but not consulted when comparing.
 */
package obrilia;

import java.util.Comparator;

class MemberOrder implements Comparator {
    final StructType owner;

    MemberOrder(StructType owner) {
        this.owner = owner;
    }

    public int compare(Object first, Object second) {
        MemberEntry firstEntry = (MemberEntry) first;
        MemberEntry secondEntry = (MemberEntry) second;
        return firstEntry.getOffset() - secondEntry.getOffset();
    }
}
