package obrilia;

import java.util.Map;

/**
 * The type "void": what a function without a result returns. It has no size and holds no types.
 */
public final class FunctionType extends Type {

    protected boolean containsInner(Type other, Map context) {
        // Nothing is ever found inside void.
        return false;
    }

    @Override
    public Type remap(TypeMapper mapper) {
        // Returned unchanged; a mapper cannot replace void.
        return this;
    }

    @Override
    public int computeSize(Map context) {
        return 0;
    }

    public boolean equals(Object other) {
        // All instances are equal, so the constant hash keeps equals and hashCode consistent.
        return other instanceof FunctionType;
    }

    public int hashCode() {
        return 17;
    }

    public String toString() {
        return "void";
    }
}
