/*
 * Statement without operands: simplify and applyTransform do nothing, and since the class is
 * final, every instance equals every other and all share one constant hash.
 */
package obrilia;

/**
 * Statement that sets up the frame pointer.
 */
public final class NopInstruction extends Statement
{
    public NopInstruction()
    {
        super(EffectKind.NORMAL);
    }


    public void simplify()
    {
    }


    public boolean applyTransform(Rewriter transformer)
    {
        return false;
    }


    public int hashCode()
    {
        return 1234;
    }


    public boolean equals(Object o)
    {
        return o instanceof NopInstruction;
    }


    /**
     * Prints under the same naming as TearDownFramePointerStmt.
     */
    public String toString()
    {
        return "SetupFramePointerStmt";
    }
}
