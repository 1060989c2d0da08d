/*
 * A parameter or result entry with a final type, a final location and a mutable name. Equality and
 * hashing use the name and the type but ignore the location, so two slots in different places with
 * the same name and type are equal. Natural ordering is not supported: compareTo always throws
 * through compareSlot.
 */
package obrilia;

public final class Slot implements Comparable {
    private final Type type;
    private final VarRef location;
    private String name;

    public Slot(Type type, VarRef location) {
        this.type = type;
        this.location = location;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Slot)) return false;

        Slot otherSlot = (Slot) other;
        if (name != null ? !name.equals(otherSlot.name) : otherSlot.name != null) return false;
        if (!type.equals(otherSlot.type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int typePart = 29 * (29 + type.hashCode());
        int nameHash = name != null ? name.hashCode() : 0;
        return typePart + nameHash;
    }

    @Override
    public String toString() {
        return "<" + type + ',' + name + ',' + location + '>';
    }

    public Slot remap(TypeMapper bridge) {
        // The copy keeps the location but starts with no name.
        return new Slot(bridge.map(type), location);
    }

    public int compareSlot(Slot other) {
        throw new RuntimeException("assertion error");
    }

    public VarRef getLocation() {
        return location;
    }

    @Override
    public int compareTo(Object other) {
        return compareSlot((Slot) other);
    }
}
