/*
 * Pointer type wrapping one inner type. Equality and hashing follow the inner type alone, and
 * containment checks delegate to it. remap builds a new pointer around the mapped inner type. The
 * size ignores the context and comes from the byteSize field, which must be positive.
 */
package obrilia;

import java.util.Map;

public final class PointerType extends Type {
    private final Type inner;

    public PointerType(Type inner) {
        this.inner = inner;
    }

    public Type getInner() {
        return inner;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PointerType)) return false;

        PointerType ptr = (PointerType) other;
        if (!inner.equals(ptr.inner)) return false;

        return true;
    }

    protected boolean containsInner(Type other, Map context) {
        return inner.contains(other, context);
    }

    public int hashCode() {
        return inner.hashCode();
    }

    public String toString() {
        return "ptr(" + inner + ')';
    }

    @Override
    public Type remap(TypeMapper mapper) {
        return new PointerType(mapper.map(inner));
    }

    @Override
    public int computeSize(Map context) {
        assert byteSize > 0;
        return byteSize;
    }
}
