/*
 * Base for leaf expressions with no children. Equality requires the exact same runtime class and
 * then defers to matchesSameKind, so each subclass pairs that method with its own hashCode.
 * Simplifying and replacing children return the atom itself. copy delegates to copyAtom and links
 * the copy to the original through an equal trait and annotations. replaceImpl substitutes a
 * mapped value, optionally merging it through a BinaryFolder, and reports the resulting equality
 * through onEqualAdded.
 */
package obrilia;

import java.util.List;
import java.util.Map;

/**
 * A simple atom.
 */
public abstract class Atom extends Expression2 {

    static final boolean ASSERTIONS_DISABLED = !Atom.class.desiredAssertionStatus();

    public abstract String getText();

    public abstract String getDisplayName();

    /**
     * Called for two expressions that have the same dynamic type.
     */
    protected abstract boolean matchesSameKind(Atom other);

    public final boolean equals(Object object) {
        if (object == null) {
            return false;
        } else if (!ASSERTIONS_DISABLED && !(object instanceof Expression2)) {
            // A non-Expression2 argument throws only when assertions are enabled; otherwise it
            // falls through to the class comparison and returns false.
            throw new AssertionError(object.getClass() + " " + object);
        } else if (!getClass().equals(object.getClass())) {
            return false;
        } else {
            return matchesSameKind((Atom) object);
        }
    }

    public Expression2 simplified() {
        return this;
    }

    public boolean isMarked() {
        return true;
    }

    Expression2 replaceChildren(List children) {
        return this;
    }

    /**
     * Replaces this atom with its mapped value. With a folder, a null combine result keeps this
     * atom; without one, the mapped value is copied first.
     */
    protected final Expression2 replaceImpl(final Map mapping, final BinaryFolder binaryFolder) {
        // The lookup goes through equals and hashCode, so any atom equal to this one matches the
        // mapping key, not just this instance.
        final Expression2 newValue = (Expression2) mapping.get(this);

        if (newValue != null) {
            final Expression2 combined;

            if (binaryFolder != null) {
                combined = binaryFolder.combine(this, newValue);
                if (combined == null)
                    return this;
            } else {
                Expression2 copy = newValue;

                copy.addEqualTrait(this);

                copy = copy.copy();
                combined = copy;
            }

            // Both the original atom and the mapped value are recorded as equal to the result,
            // whichever branch produced it.
            combined.addEqualTrait(this);
            combined.addEqualTrait(newValue);

            onEqualAdded(this, combined);
            return combined;
        }

        return this;
    }

    public boolean isAlwaysTrue() {
        return false;
    }

    public boolean isAlwaysFalse() {
        return false;
    }

    public final boolean isTrueCondition() {
        return false;
    }

    public final boolean isFalseCondition() {
        return false;
    }

    /**
     * An atom depends on another expression only when the two are equal.
     */
    public final boolean dependsOn(Expression2 other) {
        return this.equals(other);
    }

    public final boolean isNormalized() {
        return false;
    }

    public final void normalize() {
        markComplete();
    }

    public final void accept(ValueList c) {
        c.add(this);
    }

    public final int countOperands(boolean inp) {
        return 1;
    }

    public final Expression2 copy() {
        final Expression2 result = copyAtom();
        addEqualTrait(result);
        result.annotate(this, null);
        return result;
    }

    public void validate() {
        checkSize();
    }

    protected abstract Expression2 copyAtom();

    public int complexity() {
        return 1;
    }
}
