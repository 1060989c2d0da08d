package obrilia;

/**
 * A statement that owns a body block, given by its id: the while, do-while and for loops.
 */
public abstract class BlockCallStatement extends Statement
{
    /** Id of the body block. */
    private final int blockId;


    protected BlockCallStatement(int blockId)
    {
        super(EffectKind.NORMAL);
        this.blockId = blockId;
    }


    public int getBlockId()
    {
        return blockId;
    }


    public abstract boolean applyTransform(Rewriter rewriter);


    /** The body block is not rewritten here: it is a block of the container like any other. */
    public void simplify()
    {
    }


    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return blockId == ((BlockCallStatement) o).blockId;
    }


    public int hashCode()
    {
        return blockId;
    }
}
