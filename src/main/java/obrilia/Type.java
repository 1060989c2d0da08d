package obrilia;

import java.util.Map;

/**
 * A C type: integer, pointer, array, struct, union or a reference to a typedef. The Map that the
 * methods take is the typedef table (name to Type) used to look up typedef references.
 */
public abstract class Type {
    /**
     * Byte width of a pointer; PointerType reports it as its size.
     */
    protected int byteSize;

    protected Type() {
        // Read once when the type is made; the width is not looked up again later.
        byteSize = Expression2.getPointerSize();
    }

    /**
     * True when other is this type or is found inside it.
     */
    public boolean contains(Type other, Map context) {
        // equals comes first, so a type always contains itself.
        return equals(other) || containsInner(other, context);
    }

    protected abstract boolean containsInner(Type other, Map context);

    /**
     * A copy of this type whose inner types are replaced by what the mapper makes of them.
     */
    public abstract Type remap(TypeMapper mapper);

    public abstract int computeSize(Map context);

    public int getSize(Map context) {
        // Recomputed on every call; nothing is cached.
        return computeSize(context);
    }

    /**
     * The type a typedef reference stands for; any other type is itself.
     */
    public Type resolve(Map context) {
        return this;
    }

    /**
     * An address type narrower than the address width cannot hold the addresses.
     */
    public static void checkCompatible(TypeKind addressType, TypeKind addressWidth) {
        // Equal widths pass. Int2 against Int4 throws; Int8 against Int4 passes.
        if (addressType.getSize() < addressWidth.getSize())
            throw new IllegalArgumentException("address type " + addressType + " is narrower than the address width " + addressWidth);
    }

    public static boolean matches(Type a, Type b) {
        // Plain equals. A TypedefRef only equals another TypedefRef, so a reference never matches
        // the type it stands for.
        return a.equals(b);
    }
}
