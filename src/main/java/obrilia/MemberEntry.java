/*
 * A struct member placed at a byte offset, with a type and a name that may be set once. Equality
 * and hashing use only the offset and the type, so entries that differ only by name compare equal.
 * The member's end is its offset plus its type's size in the given context, and the overlap test
 * is built on it. remap copies the entry with a mapped type and the same name.
 */
package obrilia;

import java.util.Map;

public final class MemberEntry {
    private static final Logger LOG = Logger.forClass(MemberEntry.class);
    private final int offset;
    private final Type type;
    private String name;

    public MemberEntry(int offset, Type type) {
        this.offset = offset;
        this.type = type;
    }

    public int getOffset() {
        return offset;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // With assertions enabled, the name may be set only once and never to null.
        assert this.name == null && name != null;
        this.name = name;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof MemberEntry)) return false;

        MemberEntry otherEntry = (MemberEntry) other;
        if (offset != otherEntry.offset) return false;
        if (!type.equals(otherEntry.type)) return false;

        return true;
    }

    public int hashCode() {
        return 29 * offset + type.hashCode();
    }

    public String toString() {
        return String.format("%d:%s:%s", offset, type, name);
    }

    public int getEnd(Map context) {
        int size = type.computeSize(context);
        assert size > 0;
        return offset + size;
    }

    public boolean overlaps(MemberEntry other, Map context) {
        int left = offset;
        int leftEnd = getEnd(context);
        int right = other.offset;
        int rightEnd = other.getEnd(context);

        // Treats the ranges as half-open. A member at offset 0 with size 4 against one at offset 4
        // gives leftEnd 4, which is not past 4, so the result is false; against a member at offset
        // 2 the result is true.
        if (left < right) {
            return leftEnd > right;
        } else {
            return rightEnd > left;
        }
    }

    public MemberEntry remap(TypeMapper mapper) {
        MemberEntry copy = new MemberEntry(offset, mapper.map(type));
        copy.name = name;
        return copy;
    }
}
