package obrilia;

import java.util.List;

/** Handler that a builtin function can have registered. */
public interface BuiltinInliner {

	/**
	 * Returns the expression that takes the place of the given builtin call.
	 */
	Expression2 apply(List<Expression2> globalName, Expression2 methodCall);
}
