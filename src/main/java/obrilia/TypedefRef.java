package obrilia;

import java.util.Map;

/**
 * A reference to a type by its id in the type table (MethodSource.typesById). Equality is by id.
 */
public final class TypedefRef extends Type {
    private final int id;

    public TypedefRef(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /** The type the id stands for, as stored in the table. */
    public Type getTarget(Map context) {
        // The int id is boxed to Integer, so table keys must be Integers. A missing id gives null.
        return (Type) context.get(id);
    }

    /** The type the id stands for, with references in the table followed to the end. */
    @Override
    public Type resolve(Map context) {
        // A missing id throws NullPointerException here, because resolve is called on null.
        return getTarget(context).resolve(context);
    }

    /** The referenced type is not looked into, so recursive types end here. */
    protected boolean containsInner(Type other, Map context) {
        return false;
    }

    @Override
    public Type remap(TypeMapper mapper) {
        // Returned as is; the mapper reaches neither the reference nor its target.
        return this;
    }

    @Override
    public int computeSize(Map context) {
        // The size of whatever the reference finally resolves to.
        return resolve(context).computeSize(context);
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TypedefRef)) return false;
        return id == ((TypedefRef) other).id;
    }

    public int hashCode() {
        // The id is the hash, which is consistent with equality by id.
        return id;
    }

    public String toString() {
        return "ref(" + id + ')';
    }
}
