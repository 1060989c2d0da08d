/*
 * Block-call statement carrying a non-null condition value that a rewriter may replace; equality
 * adds that value to the superclass comparison.
 */
package obrilia;

public final class TailLoopBranch extends BlockCallStatement {
    private Expression2 value;

    public TailLoopBranch(Expression2 value, int label) {
        super(label);
        // The label is used as the assertion message to identify the failing statement.
        assert value != null : label;
        this.value = value;
    }

    public Expression2 getValue() {
        return value;
    }

    public Expression2 getCondition() { return value; }

    @Override
    public boolean applyTransform(Rewriter rewriter) {
        Expression2 oldValue = this.value;
        this.value = rewriter.apply(this.value, true);
        // Change is detected by reference, so a rewriter that returns the same instance reports no
        // change.
        return this.value != oldValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Superclass equality is checked first, so branches with equal values but different
        // superclass state are unequal.
        if (!super.equals(o)) return false;

        TailLoopBranch that = (TailLoopBranch) o;

        if (value != null ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
