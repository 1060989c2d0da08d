package obrilia;

/**
 * A rewrite rule in the expression graph.
 */
public interface ExpressionRewriter {

  /**
   * Left and right operands are tested by separate methods, one per side.
   */
  boolean matchesLeft(Expression l);

  boolean matchesRight(Expression r);

  /** Apply the node rewrite rule. */
  Expression apply(Expression l, Expression r);
}
