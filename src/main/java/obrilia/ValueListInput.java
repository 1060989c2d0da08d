/*
 * A labeled user input holding a name, a size and a growing list of boxed numbers.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public final class ValueListInput extends UserInput
{
	private final String name;
	private final int size;
	private final List values = new ArrayList();

	public ValueListInput(String label, String name, int size)
	{
		super(label);
		this.name = name;
		this.size = size;
	}

	public void addLongValue(int value)
	{
		// The int is widened and stored as a Long, while addIntValue stores an Integer, so the
		// list can hold both types. addFactor takes the Long path and addParam the Integer path.
		values.add(Long.valueOf(value));
	}

	public void addIntValue(int value)
	{
		values.add(Integer.valueOf(value));
	}

	public void addParam(int value)
	{
		addIntValue(value);
	}

	public void addFactor(int value)
	{
		addLongValue(value);
	}
}
