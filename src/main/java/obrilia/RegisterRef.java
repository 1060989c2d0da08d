/*
 * Leaf referring to a NamedItem location. The location's name serves as both the text and the
 * display form. Equality and hashCode delegate to the location, and copies share the same location
 * object. Load passes the location from getRegister to Disassembler when it simplifies.
 */
package obrilia;

/** A register reference. */
public final class RegisterRef extends Atom implements AddressableExpression {

    private final NamedItem location;

    public RegisterRef(NamedItem location) {
        this.location = location;
        register();
    }

    public String getText() {
        return location.getName();
    }

    public String getDisplayName() {
        return location.getName();
    }

    protected boolean matchesSameKind(Atom other) {
        RegisterRef that = (RegisterRef) other;
        return this.location.equals(that.location);
    }

    public int hashCode() {
        return location.hashCode();
    }

    protected Expression2 copyAtom() {
        return new RegisterRef(location);
    }

    public NamedItem getRegister() {
        return location;
    }
}
