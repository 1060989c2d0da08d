package obrilia;

/**
 * Pairs a type kind with its text; both fields are final and unchecked for null.
 */
public class CHeaderToken {
    /**
     * Both values are stored as given, and code in the package reads these fields directly.
     */
    final TokenKind kind;
    final String text;

    public CHeaderToken(TokenKind kind, String text) {
        this.kind = kind;
        this.text = text;
    }
}
