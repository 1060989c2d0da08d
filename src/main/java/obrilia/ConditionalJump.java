/*
 * Two-way jump instruction: a condition expression plus the block ids taken when it is true or
 * when it is false. Only the condition can be replaced, through a Rewriter, and applyTransform
 * reports a change only when the rewriter returns a different object, since it compares
 * references, not equality. Equality and hashing cover the condition and both labels.
 */
package obrilia;

/**
 * Jump to one of two blocks depending on the value of a condition.
 */
public final class ConditionalJump extends DirectiveInstruction
{
    /** Condition that selects the branch. */
    private Expression2 condition;

    /** Destination for the true branch. */
    private final int trueLabel;

    /** Destination for the false branch. */
    private final int falseLabel;


    public ConditionalJump(Expression2 condition, int trueLabel, int falseLabel)
    {
        // The assert only runs with assertions enabled; otherwise a null condition is stored as
        // given.
        assert condition != null : "No condition given";
        this.condition = condition;
        this.trueLabel = trueLabel;
        this.falseLabel = falseLabel;
    }


    public int getTrueLabel()
    {
        return trueLabel;
    }

    /**
     * Alias for the true destination.
     */
    public int getTarget() { return trueLabel; }


    public int getFalseLabel()
    {
        return falseLabel;
    }

    public int getElseTarget() { return falseLabel; }

    /**
     * A further alias for the false destination, the same as getElseTarget.
     */
    public int getExtra() { return falseLabel; }


    public Expression2 getCondition()
    {
        return condition;
    }

    public Expression2 getExpression() { return condition; }


    public boolean applyTransform(Rewriter transformer)
    {
        Expression2 old = condition;
        condition = transformer.apply(condition, true);
        boolean changed = condition != old;
        return changed;
    }


    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ConditionalJump that = (ConditionalJump) o;

        if (falseLabel != that.falseLabel) return false;
        if (trueLabel != that.trueLabel) return false;

        if (condition != null ? !condition.equals(that.condition) : that.condition != null)
            return false;

        return true;
    }


    public int hashCode()
    {
        // Worked hash: a condition with hash h and labels 3 and 7 give 31*(31*h+3)+7, which is
        // 961*h+100.
        int result = 0;
        result = 31 * result + (condition != null ? condition.hashCode() : 0);
        result = 31 * result + trueLabel;
        result = 31 * result + falseLabel;
        return result;
    }
}
