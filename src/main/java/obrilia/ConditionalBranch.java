package obrilia;

/**
 * Branch to a block, carrying a value.
 */
public final class ConditionalBranch extends BlockCallStatement
{
    /** Value carried by the branch. */
    private Expression2 value;


    /**
     * @param value   Value carried by the branch.
     * @param toBlock Target block id.
     */
    public ConditionalBranch(Expression2 value, int toBlock)
    {
        // The target block id is used as the assertion message when the value is null.
        super(toBlock);
        assert value != null : toBlock;
        this.value = value;
    }


    public Expression2 getValue()
    {
        return value;
    }

    public Expression2 getCondition() { return value; }


    /**
     * A change is detected by identity, not by equals.
     */
    public boolean applyTransform(Rewriter transformer)
    {
        Expression2 old = value;
        value = transformer.apply(value, true);
        return value != old;
    }
}
