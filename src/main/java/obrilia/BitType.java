/*
 * The bit type is a one-byte boolean leaf type: remapping leaves it unchanged, and all its
 * instances are equal.
 */
package obrilia;

import java.util.Map;

/**
 * The type "bit": a single boolean bit, stored in one byte.
 */
public final class BitType extends Type {

    /**
     * A bit holds no inner type, so this returns false for any other type.
     */
    protected boolean containsInner(Type other, Map context) {
        return false;
    }

    @Override
    public Type remap(TypeMapper mapper) {
        return this;
    }

    @Override
    public int computeSize(Map context) {
        return 1;
    }

    public boolean equals(Object other) {
        return other instanceof BitType;
    }

    public int hashCode() {
        return 19;
    }

    public String toString() {
        return "bit";
    }
}
