package obrilia;

/**
 * User input from the [libraryExpressions] section: a library name and its expression.
 */
public final class LibraryExpressionEntry extends UserInput
{
	private final String name;
	private final String expression;

	public LibraryExpressionEntry(String comment, String name, String expression)
	{
		super(comment);
		this.name = name;
		this.expression = expression;
	}

	public String getName()
	{
		return name;
	}

	public String getExpression()
	{
		return expression;
	}

	/**
	 * getPath returns the same field as getExpression.
	 */
	public String getPath()
	{
		return expression;
	}
}
