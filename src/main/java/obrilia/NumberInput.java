/*
 * A labeled user input carrying a single int value.
 */
package obrilia;

public final class NumberInput extends UserInput
{
	private final int value;

	public NumberInput(String key, int value)
	{
		super(key);
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
}
