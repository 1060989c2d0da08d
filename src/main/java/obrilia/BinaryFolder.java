package obrilia;

/**
 * Decides what replaces a node during Expression2.replace2: combine gets the node and its mapped
 * replacement and returns the node to use, or null to keep the original.
 */
public abstract class BinaryFolder
{
    public abstract Expression2 combine(Expression2 left, Expression2 right);
}
