/*
 * Carries either a comparison triple with a null result, or a final result with left, right and op
 * all null; CompareExpr's rewrite steps check result first.
 */
package obrilia;

class CompareTerm
{
	final Expression2 left;
	final Expression2 right;
	final CondCode op;

	final Expression2 result;

	CompareTerm(Expression2 newLeft, Expression2 newRight, CondCode newOp)
	{
		left = newLeft;
		right = newRight;
		op = newOp;

		result = null;
	}

	CompareTerm(Expression2 newResult)
	{
		result = newResult;

		left = null;
		right = null;
		op = null;
	}
}
