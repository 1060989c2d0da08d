package obrilia;

/**
 * A type that may carry a name: structs, unions, arrays, pointer typedefs and signatures.
 * Equality and hashCode cover the name; subclasses add their own parts.
 */
public abstract class CompositeType extends Type {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        // Any two composites with equal names are equal here, whatever their subclass; two unnamed
        // ones are equal too.
        if (!(other instanceof CompositeType)) return false;

        CompositeType composite = (CompositeType) other;
        return name != null ? name.equals(composite.name) : composite.name == null;
    }

    public int hashCode() {
        // The name is mutable and hashed, so renaming a type held in a hash set or used as a map
        // key loses it.
        return name != null ? name.hashCode() : 0;
    }
}
