package obrilia;

/**
 * A symbol for the given name.
 */
public final class Symbol extends Atom {

    private String name;
    private final Address attributes;

    public Symbol(String commonName) {
        this(commonName, null);
    }

    public Symbol(String commonName, Address attributes) {
        // Names beginning "*" are rejected only when assertions are enabled. "ext_" names are
        // accepted: AsmProgram names the signatures of unknown library functions so.
        this.attributes = attributes;
        assert commonName.charAt(0) != '*';
        this.name = commonName;
        register();
        // Every symbol gets a size of 4 when it is constructed.
        addSizeTrait2(4);
    }

    public String getText() {
        return name;
    }

    public String getDisplayName() {
        return ExpressionPrinter.quote(name);
    }

    protected boolean matchesSameKind(Atom other) {
        Symbol symbol = (Symbol) other;
        // Equality compares only the name; attributes are ignored, so two symbols with the same
        // name and different attributes are equal.
        return name.equals(symbol.name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    protected Expression2 copyAtom() {
        return new Symbol(name, attributes);
    }

    public String getName2() {
        return name;
    }

    public Address getAttributes() {
        return attributes;
    }
}
