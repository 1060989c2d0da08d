/*
 * Leaf for a named value on function entry. Two instances are equal exactly when their value
 * strings are equal, and hashCode uses the same string. The string appears inside both the text
 * and the display forms.
 */
package obrilia;

import java.util.List;

/**
 * A named initial value at function entry.
 */
public final class InitialValue extends Atom {

    public final String value;

    public InitialValue(String numberName) {
        this.value = numberName;
        register();
    }

    private Expression2 reduceArgs(List children) {
        return this;
    }

    public String getText() {
        return "InitValue(" + value + ")";
    }

    public String getDisplayName() {
        return "INITIAL-VALUE(" + value + ")";
    }

    protected boolean matchesSameKind(Atom other) {
        InitialValue that = ((InitialValue) other);
        return this.value.equals(that.value);
    }

    protected Expression2 copyAtom() {
        return new InitialValue(value);
    }

    public int hashCode() {
        return value.hashCode();
    }
}
