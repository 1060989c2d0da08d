package obrilia;

/**
 * Rewrites the expressions of a statement. isRhs is true for the values a statement reads and
 * false for the destination it writes.
 */
public interface Rewriter
{
    /**
     * isRhs lets one rewriter treat the values read and the written destination differently.
     */
    Expression2 apply(Expression2 e, boolean isRhs);
}
