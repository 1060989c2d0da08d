package obrilia;

/**
 * A statement that leaves the current pass of a loop: break or continue. It holds no expressions,
 * so two of the same class are equal.
 */
public abstract class LoopControlStatement extends DirectiveInstruction
{
    public boolean applyTransform(Rewriter rewriter)
    {
        return false;
    }


    public boolean equals(Object o)
    {
        // Equality depends on class alone, so every instance equals any other instance of the same
        // class.
        return o != null && getClass() == o.getClass();
    }


    public int hashCode()
    {
        // Hashing the class name keeps hashCode consistent with the class-only equals.
        return getClass().getName().hashCode();
    }


    public Statement copy()
    {
        // Any subclass other than BreakStatement is copied as a ContinueStatement.
        return this instanceof BreakStatement ? new BreakStatement() : new ContinueStatement();
    }
}
