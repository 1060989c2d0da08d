/*
 * Orders InputTransform settings by their address using Address.compareLocation. getSortedSettings
 * sorts the program's settings with it.
 */
package obrilia;

import java.util.Comparator;

class AddressComparator implements Comparator
{
	final AsmProgram owner;

	AddressComparator(AsmProgram owner)
	{
		this.owner = owner;
	}

	public int compareAddresses(InputTransform a, InputTransform b)
	{
		return a.getAddress().compareLocation(b.getAddress());
	}

	public int compare(Object a, Object b)
	{
		return compareAddresses((InputTransform) a, (InputTransform) b);
	}
}
