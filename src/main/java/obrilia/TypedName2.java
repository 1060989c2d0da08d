package obrilia;

/**
 * Pairs a Type with a text name in two public, mutable fields.
 */
public final class TypedName2
{
	public String text;
	public Type type;

	public TypedName2(final Type type, final String text)
	{
		this.type = type;
		this.text = text;
	}

	public TypedName2(final FunctionCall functionCall)
	{
	}

	@Override
	public String toString()
	{
		return null;
	}
}
