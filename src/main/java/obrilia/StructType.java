/*
 * Struct type built from a size, which may be zero, and a list of members placed at byte offsets.
 * Both constructors sort that list by offset in place, so the caller's MemberList is reordered.
 * Lookups scan the members for an exact offset or a covering range, and the overlap and
 * containment checks test each member in turn. covers checks that another struct's members are
 * matched here at the same offsets.
 */
package obrilia;

import java.util.Map;

public final class StructType extends CompositeType {
    private static final Logger LOG = Logger.forClass(StructType.class);
    private final int size;
    private final MemberList members;

    public StructType(int size, MemberList members) {
        this.size = size;
        this.members = members;
        // Sorting here keeps the members in offset order for every later scan and for equals,
        // which compares the lists in order.
        sortMembers();
    }

    public StructType(int size, MemberList members, String name) {
        this.size = size;
        this.members = members;
        setName(name);
        sortMembers();
    }

    public void sortMembers() {
        members.sort(new MemberOrder(this));
    }

    public MemberList getMembers() {
        return members;
    }

    public int getSize() {
        return size;
    }

    protected boolean containsInner(Type other, Map context) {
        for (int i = 0; i < members.size(); ++i) {
            MemberEntry fragment = members.get(i);
            if (fragment.getType().contains(other, context)) {
                return true;
            }
        }
        return false;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StructType)) return false;
        if (!super.equals(other)) return false;

        StructType otherType = (StructType) other;
        if (size != otherType.size) return false;
        if (!members.equals(otherType.members)) return false;

        return true;
    }

    public int hashCode() {
        // Combines the same parts that equals compares: the superclass state, the size and the
        // members.
        return 29 * (29 * super.hashCode() + size) + members.hashCode();
    }

    public String toString() {
        return "mem(size=" + size + ", name=" + getName() + ", " + members + ')';
    }

    @Override
    public Type remap(TypeMapper mapper) {
        MemberList remapped = new MemberList();
        for (int i = 0; i < members.size(); ++i) {
            remapped.add(members.get(i).remap(mapper));
        }
        // Built with the two-argument constructor, so no name is set on the copy.
        return new StructType(size, remapped);
    }

    @Override
    public int computeSize(Map context) {
        // A nonzero stored size is returned as is; zero means the size comes from the furthest
        // member end. Members at offset 0 with size 4 and at offset 8 with size 2 give 10, and no
        // members give -1.
        if (size != 0) return size;
        
        int end = -1;
        for (int i = 0; i < members.size(); ++i) {
            MemberEntry fragment = members.get(i);
            int fragmentEnd = fragment.getOffset() + fragment.getType().computeSize(context);
            end = Math.max(end, fragmentEnd);
        }
        return end;
    }

    public boolean overlaps(MemberEntry fragment, Map context) {
        for (int i = 0; i < members.size(); ++i) {
            MemberEntry current = members.get(i);
            if (current.overlaps(fragment, context)) {
                return true;
            }
        }
        return false;
    }

    public MemberEntry getMemberAt(int offset) {
        for (int i = 0; i < members.size(); ++i) {
            MemberEntry fragment = members.get(i);
            if (fragment.getOffset() == offset) {
                return fragment;
            }
        }
        return null;
    }

    public MemberEntry getMemberCovering(int offset, Map context) {
        for (int i = 0; i < members.size(); ++i) {
            MemberEntry fragment = members.get(i);
            // Half-open range: a member at offset 4 with size 4 covers offsets 4 through 7.
            if (fragment.getOffset() <= offset && offset < fragment.getEnd(context)) {
                return fragment;
            }
        }
        return null;
    }

    public boolean canAssign(Type type, int offset) {
        // Expects a member starting exactly at offset; otherwise getMemberAt returns null.
        MemberEntry fragment = getMemberAt(offset);
        return Type.matches(type, fragment.getType());
    }

    public boolean covers(StructType other) {
        // Keeps scanning after a mismatch instead of returning early. The result is true only if
        // every member of other has a matching member here at its offset, and it is true for an
        // other struct with no members.
        boolean matches = true;
        for (int i = 0; i < other.members.size(); ++i) {
            MemberEntry otherFragment = other.members.get(i);
            MemberEntry myFragment = getMemberAt(otherFragment.getOffset());
            if (myFragment == null || !Type.matches(myFragment.getType(), otherFragment.getType())) {
                matches = false;
            }
        }
        return matches;
    }
}
