package obrilia;

/**
 * A statement that leaves the current pass of a loop: break or continue. It holds no expressions.
 */
public abstract class LoopControlStatement extends DirectiveInstruction
{
    public boolean applyTransform(Rewriter rewriter)
    {
        return false;
    }
}
