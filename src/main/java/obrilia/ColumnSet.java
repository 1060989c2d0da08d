/*
 * Stores a numbered group of member indices by copying a SortedSet of Integers into an int array
 * in ascending order. Equality and hashing use both the id and the array contents.
 */
package obrilia;

import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;

/** A numbered group of member indices. */
public final class ColumnSet
{
    private final int id;

    /** Sorted member indices. */
    private final int[] members;

    /**
     * These two public fields can change freely because equals and hashCode ignore them.
     */
    public int startIndex;
    public int endIndex;


    public ColumnSet(int id, SortedSet inMembers)
    {
        this.id = id;
        members = toSortedArray(inMembers);
        // The set's iteration order is ascending only under natural ordering, so sorting again
        // keeps the array ascending even when the set used another comparator.
        Arrays.sort(members);
    }

    private static int[] toSortedArray(SortedSet set)
    {
        int[] result = new int[set.size()];

        int pos = 0;
        for (Iterator iterator = set.iterator(); iterator.hasNext(); pos++)
        {
            // Each element must be an Integer: another type makes the cast throw
            // ClassCastException, and a null makes the unboxing throw NullPointerException.
            Integer id = (Integer) iterator.next();
            result[pos] = id;
        }
        return result;
    }

    public int getId()
    {
        return id;
    }

    /**
     * Returns the internal array itself, so a caller that writes to it changes this group's
     * equality and hash.
     */
    public int[] getMembers()
    {
        return members;
    }

    public String toString()
    {
        return "C" + id + '=' + Arrays.toString(members);
    }


    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ColumnSet that = (ColumnSet) o;

        if (id != that.id) return false;
        if (!Arrays.equals(members, that.members)) return false;

        return true;
    }


    public int hashCode()
    {
        int result = id;
        result = 31 * result + (members != null ? Arrays.hashCode(members) : 0);
        return result;
    }
}
