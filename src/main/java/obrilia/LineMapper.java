package obrilia;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Maps an address to the line address it stands for.
 */
public abstract class LineMapper
{
	public abstract Object resolveObject(Object o);

	public Address canonical(Address address)
	{
		return (Address) resolveObject(address);
	}

	/**
	 * Returns the canonical addresses of the given blocks, in address order.
	 */
	public SortedSet orderedBlocks(SortedSet blocks)
	{
		// A TreeSet sorts by natural order and drops duplicates, so two blocks with one canonical
		// address give a single entry.
		final SortedSet result = new TreeSet();
		for (final Object block : blocks)
			result.add(canonical((Address) block));
		return result;
	}
}
