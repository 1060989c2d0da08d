/*
 * Pairs an optional type with a mutable name. Equality requires the same runtime class and
 * null-aware equality of both the name and the type, and hashing mixes the same two fields.
 * Natural ordering is not supported, because compareTo goes through compareRef, which always
 * throws.
 */
package obrilia;

import javax.annotation.Nullable;

public final class TypedName implements Comparable {
    private final Type type;
    private String name;

    public TypedName(@Nullable Type type) {
        this.type = type;
    }

    public TypedName(@Nullable Type type, String name) {
        this.type = type;
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        TypedName typedName = (TypedName) other;
        if (name != null ? !name.equals(typedName.name) : typedName.name != null) return false;
        if (type != null ? !type.equals(typedName.type) : typedName.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int typeHash = type != null ? type.hashCode() : 0;
        int nameHash = name != null ? name.hashCode() : 0;
        // For a type hash of 2 and a name hash of 5, the result is 31 * 2 + 5 = 67.
        return 31 * typeHash + nameHash;
    }

    @Override
    public String toString() {
        // A missing name or type prints as null.
        return '<' + name + ',' + type + '>';
    }

    public TypedName remap(TypeMapper mapper) {
        // The mapper receives the type even when it is null, and the copy takes the current name.
        TypedName copy = new TypedName(mapper.map(type));
        copy.setName(getName());
        return copy;
    }

    public int compareRef(TypedName other) {
        throw new RuntimeException();
    }

    @Override
    public int compareTo(Object other) {
        return compareRef((TypedName) other);
    }
}
