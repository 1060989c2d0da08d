package obrilia;

import java.util.Map;

/**
 * A type that is not known: it has no size and holds no types.
 */
public final class UnionType2 extends Type {

    protected boolean containsInner(Type other, Map context) {
        return false;
    }

    @Override
    public Type remap(TypeMapper mapper) {
        return this;
    }

    @Override
    public int computeSize(Map context) {
        // -1 marks an unknown size; check for it before adding sizes.
        return -1;
    }

    public boolean equals(Object other) {
        // All instances are equal, which matches the constant hash code.
        return other instanceof UnionType2;
    }

    public int hashCode() {
        return 23;
    }

    public String toString() {
        return "unknown-type";
    }
}
