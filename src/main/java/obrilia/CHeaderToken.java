package obrilia;

/**
 * Pairs a type kind with its text; both fields are final and unchecked for null.
 */
public class CHeaderToken {
    final TypeKind2 kind;
    final String text;

    public CHeaderToken(TypeKind2 kind, String text) {
        this.kind = kind;
        this.text = text;
    }
}
