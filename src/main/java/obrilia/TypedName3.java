package obrilia;

/**
 * Pairs a type kind with its name; both fields are final and unchecked for null.
 */
public class TypedName3 {
    final TypeKind2 kind;
    final String name;

    public TypedName3(TypeKind2 kind, String name) {
        this.kind = kind;
        this.name = name;
    }
}
