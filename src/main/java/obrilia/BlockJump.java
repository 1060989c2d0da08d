package obrilia;

import javax.annotation.Nullable;

/**
 * An edge from a block to another block, taken when its condition holds. A jump without a
 * condition is the default jump, taken when no conditional jump before it was taken.
 */
public final class BlockJump implements Instruction
{
    /** Condition of the jump, or null for the default jump. */
    @Nullable
    private Expression2 condition;

    /** Id of the block jumped to. */
    private int target;


    public BlockJump(@Nullable Expression2 condition, int target)
    {
        this.condition = condition;
        this.target = target;
    }


    public int getTarget()
    {
        return target;
    }

    public int target() { return target; }

    public int getTargetIndex() { return target; }

    public int getTargetId() { return target; }


    /**
     * equals and hashCode use the target, so change it only while the jump is not a key in a hash
     * set or map.
     */
    public void setTarget(int target)
    {
        this.target = target;
    }


    @Nullable
    public Expression2 getCondition()
    {
        return condition;
    }

    @Nullable
    public Expression2 condition() { return condition; }

    @Nullable
    public Expression2 getExpression() { return condition; }


    /**
     * equals and hashCode also use the condition.
     */
    public void setCondition(@Nullable Expression2 condition)
    {
        this.condition = condition;
    }

    public void setExpression(@Nullable Expression2 condition) { setCondition(condition); }


    public boolean isDefault()
    {
        return condition == null;
    }

    public boolean isFallThrough() { return isDefault(); }


    /** A copy that shares no expression node with this jump. */
    public BlockJump copy()
    {
        // A default jump stays default in the copy.
        return new BlockJump(condition != null ? condition.copy() : null, target);
    }


    /** A copy with the condition simplified. */
    public BlockJump simplified()
    {
        return new BlockJump(condition != null ? condition.simplified() : null, target);
    }


    /** Simplifies the condition in place. */
    public void simplify()
    {
        if (condition != null) {
            condition = condition.simplified();
        }
    }


    public boolean rewrite(Rewriter rewriter) { return applyTransform(rewriter); }


    /** A change is detected by identity, as for the statements. */
    public boolean applyTransform(Rewriter rewriter)
    {
        // A default jump has nothing to rewrite and reports no change.
        if (condition == null) {
            return false;
        }
        Expression2 old = condition;
        condition = rewriter.apply(condition, true);
        // A rewriter that returns a new equal node counts as a change; one that edits in place and
        // returns the same node does not.
        return condition != old;
    }


    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BlockJump that = (BlockJump) o;

        if (target != that.target) return false;
        return condition != null ? condition.equals(that.condition) : that.condition == null;
    }


    public int hashCode()
    {
        // A default jump hashes by its target alone.
        return 31 * (condition != null ? condition.hashCode() : 0) + target;
    }


    public String toString()
    {
        if (condition == null) {
            // The target prints as its raw id, e.g. goto 4.
            return "goto " + target;
        }
        return "if (" + condition + ") goto " + target;
    }
}
