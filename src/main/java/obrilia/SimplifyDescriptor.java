/*
 * Describes a simplification in progress for the watchdog, giving the expression's complexity and
 * its formatted text.
 */
package obrilia;

class SimplifyDescriptor
implements NamedItem2
{
	final Expression2 expression;
	final CompositeExpr composite;
	SimplifyDescriptor(CompositeExpr composite, Expression2 expression)
	{
		this.composite = composite;
		this.expression = expression;
	}
	@Override
	public String describe()
	{
		Formatter w = new ExpressionWriter(new PrinterOptions(false, true, false));
		return "simplify complexity=" + expression.complexity() + " " + w.format(expression);
	}
}
