/*
 * Pairs a token kind with a name; both fields are package-visible and final.
 */
package obrilia;

public class TypedName3 {
    final TokenKind kind;
    final String name;

    public TypedName3(TokenKind kind, String name) {
        this.kind = kind;
        this.name = name;
    }
}
