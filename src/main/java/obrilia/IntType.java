/*
 * An integer type identified by a signedness kind and a byte size, fixed at construction. Two
 * instances are equal when both fields match, and hashing mixes the same two fields. It has no
 * component types, remapping returns the same instance, and its computed size is the stored size
 * whatever the context.
 */
package obrilia;

import java.util.Map;

public final class IntType extends Type {
    private final Signedness3 kind;
    private final int size;

    public IntType(Signedness3 kind, int size) {
        this.kind = kind;
        this.size = size;
    }

    public Signedness3 getKind() {
        return kind;
    }

    public int getSize() {
        return size;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof IntType)) return false;

        IntType otherType = (IntType) other;
        if (size != otherType.size) return false;
        if (kind != otherType.kind) return false;

        return true;
    }

    /**
     * Has no component types, so this always reports false.
     */
    protected boolean containsInner(Type other, Map map) {
        return false;
    }

    public int hashCode() {
        return 29 * kind.hashCode() + size;
    }

    public String toString() {
        return "int(" + kind + ", " + size + ')';
    }

    @Override
    public Type remap(TypeMapper mapper) {
        return this;
    }

    @Override
    public int computeSize(Map context) {
        return size;
    }
}
