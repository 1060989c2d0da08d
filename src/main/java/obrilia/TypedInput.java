/*
 * A labeled user input holding a name and a size, with no accessors.
 */
package obrilia;

public final class TypedInput extends UserInput
{
	private final String name;
	private final int size;

	public TypedInput(String label, String name, int size)
	{
		super(label);
		this.name = name;
		this.size = size;
	}
}
