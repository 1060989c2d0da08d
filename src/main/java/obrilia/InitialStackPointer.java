/*
 * Leaf for the stack pointer's value on function entry. All instances are equal, since
 * matchesSameKind always returns true and hashCode is a single constant. copyAtom returns a fresh
 * instance.
 */
package obrilia;

import java.util.List;

/**
 * The initial stack pointer value at function entry.
 */
public final class InitialStackPointer extends Atom {

    public InitialStackPointer() {
        register();
    }

    private Expression2 reduceArgs(List children) {
        return this;
    }

    public String getText() {
        return "InitStackPointer";
    }

    public String getDisplayName() {
        return "INITIAL-STACK-POINTER";
    }

    protected boolean matchesSameKind(Atom other) {
        return true;
    }

    protected Expression2 copyAtom() {
        return new InitialStackPointer();
    }

    public int hashCode() {
        return 13123123;
    }
}
