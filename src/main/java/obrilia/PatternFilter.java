/*
 * A labeled user input that pairs a name pattern with an include-or-exclude flag. Matching is done
 * by the wrapped PatternFilter2.
 */
package obrilia;

public final class PatternFilter extends UserInput
{
	private final boolean include;
	private PatternFilter2 pattern;

	public PatternFilter(String label, boolean include, String filter)
	{
		super(label);
		this.include = include;
		pattern = new PatternFilter2(filter);
	}

	public boolean isInclude()
	{
		return include;
	}

	public boolean matches(String name)
	{
		return pattern.matches(name);
	}

	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PatternFilter that = (PatternFilter) o;

		// The label is ignored, so filters with the same flag and pattern are equal.
		return include == that.include && pattern.equals(that.pattern);
	}

	public int hashCode()
	{
		int result = (include ? 1 : 0);
		result = 31 * result + pattern.hashCode();
		return result;
	}
}
