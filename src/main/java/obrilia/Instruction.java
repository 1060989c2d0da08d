package obrilia;

/**
 * Implemented by statements and directives.
 */
public interface Instruction
{

    /** Apply a transform on all expressions held by this instruction. */
    boolean applyTransform(Rewriter transformer);

}
