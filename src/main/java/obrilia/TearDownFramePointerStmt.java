/*
 * Statement without operands that prints as TearDownFramePointerStmt. All instances are equal and
 * share one constant hash, and simplify and rewriting do nothing.
 */
package obrilia;

/** Counterpart of {@link NopInstruction}; tears down the frame pointer. */
public final class TearDownFramePointerStmt extends Statement
{

    public TearDownFramePointerStmt()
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
        return 12314;
    }


    public boolean equals(Object o)
    {
        // The class is final, so instanceof matches only this class.
        return o instanceof TearDownFramePointerStmt;
    }


    public String toString()
    {
        return "TearDownFramePointerStmt";
    }
}
