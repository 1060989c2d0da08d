package obrilia;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Counts how often each value was added; the keys keep the order of their first addition.
 */
public class ClassSet<T> {
    private final Map<T, Integer> counts = new LinkedHashMap<T, Integer>();

    public void add(T value) {
        Integer old = counts.get(value);
        // A null value is counted like any other key.
        counts.put(value, old == null ? 1 : old + 1);
    }

    public int count(T value) {
        Integer n = counts.get(value);
        return n == null ? 0 : n;
    }

    /** The distinct values added so far. */
    public Set<T> keys() {
        // This is a live view of the map's keys, so later additions show up in it.
        return counts.keySet();
    }

    /** Orders by how often a value was added. */
    public int rank(Object value) {
        // Gives the same number as count(value); an unseen value ranks 0.
        Integer n = counts.get(value);
        return n == null ? 0 : n;
    }
}
