/*
 * A labeled user input holding non-null text that AsmProgram resolves as a function name. Equality
 * and hashing use only the text and ignore the key.
 */
package obrilia;

import javax.annotation.Nonnull;

public final class LabeledInput extends UserInput
{
	private final String text;

	public LabeledInput(String key, @Nonnull String text)
	{
		super(key);
		assert text != null;
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LabeledInput that = (LabeledInput) o;

		if (!text.equals(that.text)) return false;

		return true;
	}

	public int hashCode()
	{
		return text.hashCode();
	}

	public String getName()
	{
		return text;
	}
}
