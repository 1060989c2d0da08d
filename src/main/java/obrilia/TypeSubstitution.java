/*
 * Maps types to replacement types, keyed by Type equality and hashing; resolve returns the stored
 * replacement, or the type itself when no replacement or a null one is stored.
 */
package obrilia;

import java.util.HashMap;
import java.util.Map;

public final class TypeSubstitution {
    private final Map map = new HashMap();

    public void put(Type key, Type value) {
        map.put(key, value);
    }

    public Type get(Type type) {
        return (Type) map.get(type);
    }

    public Type resolve(Type type) {
        Type result = get(type);
        if (result == null) result = type;
        return result;
    }

    public String toString() {
        return map.toString();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }
}
