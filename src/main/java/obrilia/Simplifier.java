package obrilia;

/**
 * A Simplifier transforms the given tree to a hopefully simpler but
 * equivalent tree.
 */
public interface Simplifier {

    /**
     * Transforms the expression to a simpler form if possible.
     * @param expr the expression to simplify
     * @return a possibly new expression
     */
    public Expression2 simplify(Expression2 expr);

}
