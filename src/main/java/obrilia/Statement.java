package obrilia;

/** Common model representation of statements.
 */
public abstract class Statement implements Instruction
{

    /** Which block do we live in */
    private BlockBuilder block;

    /** Statement importance type. */
    protected EffectKind type = EffectKind.NORMAL;


    public void setBlock(BlockBuilder block)
    {
        this.block = block;
    }


    /** Create a copy of this statement; subclasses must override this to support copying. */
    public Statement copy()
    {
        throw new RuntimeException("Implement me for " + getClass());
    }


    protected Statement(EffectKind kind)
    {
        assert kind != null : "No statement type given";
        type = kind;
    }


    public EffectKind getType()
    {
        return type;
    }


    public void setType(EffectKind newKind)
    {
        type = newKind;
    }


    public BlockBuilder getBlock()
    {
        return block;
    }

    public BlockBuilder getBlockBuilder() { return block; }


    public abstract void simplify();


    public boolean rewrite(Rewriter rewriter) { return applyTransform(rewriter); }


    /** Subclasses must override this method. */
    public int hashCode()
    {
        throw new RuntimeException("hashCode() override missing in " + getClass().getName());
    }


    /** Subclasses must override this method. */
    public boolean equals(Object o)
    {
        throw new RuntimeException("equals() override missing in " + getClass().getName());
    }


    public String toString()
    {
        // Uses Object's identity hash because this class's hashCode throws.
        return getClass().getName() + "@" + Integer.toHexString(super.hashCode());
    }


    /**
     * Determines whether a statement is a branch.
     *
     * @return was this thing a branch?
     */
    public boolean isBranch()
    {
        // PHI statements are not expected here.
        assert getType() != EffectKind.PHI;
        return false;
    }
}
