/*
 * Base of every user input, holding an optional label. getComment returns that same label.
 */
package obrilia;

import javax.annotation.Nullable;

public abstract class UserInput
{
	private final String label;

	protected UserInput(@Nullable String label)
	{
		this.label = label;
	}

	@Nullable
	public String getLabel()
	{
		return label;
	}

	/** The ";comment" of an .info line. */
	@Nullable
	public String getComment()
	{
		return label;
	}
}
