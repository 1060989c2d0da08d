package obrilia;

/**
 * A statement that owns a body block, given by its id: the while, do-while and for loops. Like the
 * other structured statements it is a directive.
 */
public abstract class BlockCallStatement extends DirectiveInstruction
{
    /** Id of the body block. */
    private final int blockId;


    protected BlockCallStatement(int blockId)
    {
        this.blockId = blockId;
    }


    public int getBlockId()
    {
        return blockId;
    }


    /**
     * Same as getBlockId, so a caller asking for a target gets the body block.
     */
    public int getTargetId() { return blockId; }


    public abstract boolean applyTransform(Rewriter rewriter);


    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // getClass rather than instanceof, so different loop kinds with the same body are not
        // equal.
        return blockId == ((BlockCallStatement) o).blockId;
    }


    public int hashCode()
    {
        return blockId;
    }
}
