/*
 * A labeled user input giving a data range from a start and an end address. The constructor turns
 * the two addresses into a DataRange once, and AsmProgram indexes ranges by that value.
 */
package obrilia;

public final class AddressRangeInput extends UserInput
{
	private final Address start;
	private final Address end;
	private final DataRange range;

	public AddressRangeInput(String label, Address start, Address end)
	{
		super(label);
		this.start = start;
		this.end = end;
		// Both ends must be default addresses, because the range is computed from their raw
		// address values.
		assert start.isDefault();
		assert end.isDefault();
		// The length is end minus start. For example, start 0x100 and end 0x180 give
		// DataRange(0x100, 0x80).
		range = new DataRange(start.address, end.address - start.address);
	}

	public DataRange getRange()
	{
		return range;
	}

	public Address getStart()
	{
		return start;
	}

	public Address getEnd()
	{
		return end;
	}

	/**
	 * Only start and end take part, so two inputs with different labels but the same bounds are
	 * equal. addRangeInternal relies on this to drop duplicates.
	 */
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AddressRangeInput that = (AddressRangeInput) o;

		if (end != null ? !end.equals(that.end) : that.end != null) return false;
		if (start != null ? !start.equals(that.start) : that.start != null) return false;

		return true;
	}

	public int hashCode()
	{
		int result = start != null ? start.hashCode() : 0;
		result = 31 * result + (end != null ? end.hashCode() : 0);
		return result;
	}

	public String toString()
	{
		return "UserInputDataRange{" +
				"start=" + start +
				", end=" + end +
				", range=" + range +
				'}';
	}

	/**
	 * The start address as text, as a line of the listing starts.
	 */
	public String getStartText()
	{
		return start.toString();
	}
}
