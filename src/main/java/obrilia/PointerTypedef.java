/*
 * Names a pointer type while keeping the pointed-to type and a comment. remap rebuilds it with the
 * mapped inner type, keeping the name and comment. Size is the inherited byteSize, and equality
 * adds the inner type to the superclass check but ignores the comment.
 */
package obrilia;

import java.util.Map;

/**
 * A named pointer type: "typedef inner *name", with a comment written beside it.
 */
public final class PointerTypedef extends CompositeType {
    private final Type inner;
    private final String comment;

    public PointerTypedef(Type inner, String name, String comment) {
        this.inner = inner;
        this.comment = comment;
        setName(name);
    }

    public Type getInner() {
        return inner;
    }

    public String getComment() {
        return comment;
    }

    protected boolean containsInner(Type other, Map context) {
        return inner.contains(other, context);
    }

    @Override
    public Type remap(TypeMapper mapper) {
        // Only inner is mapped, so the name and comment carry over unchanged.
        return new PointerTypedef(mapper.map(inner), getName(), comment);
    }

    @Override
    public int computeSize(Map context) {
        // Like PointerType: the pointer width.
        return byteSize;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PointerTypedef)) return false;
        if (!super.equals(other)) return false;
        // Two typedefs that differ only in their comment compare equal.
        return inner.equals(((PointerTypedef) other).inner);
    }

    public int hashCode() {
        // The inner type's hash is mixed in so that hashCode stays consistent with equals.
        return 29 * super.hashCode() + inner.hashCode();
    }

    public String toString() {
        return "ptrdef(" + getName() + ", " + inner + ')';
    }
}
