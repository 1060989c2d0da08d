/*
 * Leaf holding a name string that must not be null. Equality and hashCode use the string. getText
 * returns the name raw, while getDisplayName passes it through ExpressionPrinter.quote. Copies
 * carry the same name.
 */
package obrilia;

/**
 * A simple name.
 */
public final class NameExp extends Atom {

    static final boolean ASSERTIONS_DISABLED = !NameExp.class.desiredAssertionStatus();

    private final String name;

    public NameExp(String commonName) {
        // Null is rejected here only when assertions are enabled.
        if (!ASSERTIONS_DISABLED && commonName == null)
            throw new AssertionError("NameExp(null)");

        this.name = commonName;
        register();
    }

    public String getText() {
        return name;
    }

    public String getDisplayName() {
        return ExpressionPrinter.quote(name);
    }

    protected boolean matchesSameKind(Atom other) {
        NameExp symbol = (NameExp) other;
        return name.equals(symbol.name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    protected Expression2 copyAtom() {
        return new NameExp(name);
    }

    public String getName3() {
        return name;
    }
}
