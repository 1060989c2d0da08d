/*
 * Return statement holding one expression value. simplify and applyTransform both replace the
 * value with a new expression, and applyTransform reports a change by comparing references.
 * replaceValue first records the new expression as an equal trait of the old one and only then
 * swaps it in. copy deep-copies the value.
 */
package obrilia;

import javax.annotation.Nonnull;

/**
 * Return statement carrying a value.
 */
public final class OperandInstruction extends Statement
{
    private Expression2 value;

    /** @param value What to return to the caller. */
    public OperandInstruction(@Nonnull Expression2 value)
    {
        super(EffectKind.NORMAL);
        assert value != null;
        this.value = value;
    }


    public Expression2 getValue()
    {
        return value;
    }

    public Expression2 getOperand() { return value; }

    /**
     * Replaces the value with its simplified form.
     */
    public void simplify()
    {
        value = value.simplified();
    }


    public boolean applyTransform(Rewriter transformer)
    {
        Expression2 old = value;
        value = transformer.apply(value, true);
        boolean changed = old != value;
        return changed;
    }

    public void replaceValue(Expression2 newValue)
    {
        // This must run before the assignment, while value still refers to the old expression.
        value.addEqualTrait(newValue);
        value = newValue;
    }


    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final OperandInstruction that = (OperandInstruction) o;

        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }


    public int hashCode()
    {
        // The result is just the value's hash, or 0 for a null value.
        return 31 * 0 + (value != null ? value.hashCode() : 0);
    }


    public String toString()
    {
        // Only reached if a null value got past the constructor's assertion, which happens when
        // assertions are disabled.
        if (value == null)
            return "Return";
        else
        {
            // Formats with a fresh ExpressionWriter whose three options are all false.
            Formatter fmt = new ExpressionWriter(false, false, false);
            return "Return " + fmt.format(value);
        }
    }


    /**
     * The copy holds a copy of the value, not the value itself.
     */
    public Statement copy()
    {
        return new OperandInstruction(value.copy());
    }
}
