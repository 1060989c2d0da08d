package obrilia;

import java.util.Comparator;

/**
 * Orders the alternatives of a union by name (a missing name first).
 */
public final class FieldLocationOrder implements Comparator {
    /**
     * Two missing names compare equal; other names use String.compareTo, so uppercase sorts before
     * lowercase.
     */
    public int compare(Object a, Object b) {
        String nameA = ((TypedName) a).getName();
        String nameB = ((TypedName) b).getName();
        if (nameA == null) {
            return nameB == null ? 0 : -1;
        }
        if (nameB == null) {
            return 1;
        }
        return nameA.compareTo(nameB);
    }
}
