/*
 * Selects addresses by an include list and an exclude list, and carries a name, an order and an
 * enabled flag. isAddressSelected decides membership: a list holding only Address.DEFAULT means
 * every address. The second group of getters returns the same five fields under other names.
 */
package obrilia;

import java.util.List;

/**
 * Filter with a list of included and a list of excluded addresses.
 */
public class AddressFilter2 extends UserInput
{
	private final String name;
	private final int order;
	private final boolean enabled;
	/**
	 * Both lists are kept by reference, so later changes the caller makes to them show up in
	 * isAddressSelected.
	 */
	private final List includedAddresses;
	private final List excludedAddresses;

	public AddressFilter2(String key, String name, int order, boolean enabled,
                          List included, List excluded)
	{
		super(key);
		this.name = name;
		this.order = order;
		this.enabled = enabled;
		includedAddresses = included;
		excludedAddresses = excluded;
	}

	public String getName()
	{
		return name;
	}

	public int getOrder()
	{
		return order;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public List getIncluded()
	{
		return includedAddresses;
	}

	public List getExcluded()
	{
		return excludedAddresses;
	}

	/**
	 * Each call tests list sizes and does linear contains() scans, so the cost grows with the list
	 * lengths.
	 */
	public boolean isAddressSelected(Address addr)
	{
		// A list holding only Address.DEFAULT stands for "all" addresses.  Both lists
		// can not be "all" at the same time.

		final boolean hasAllIncluded = includedAddresses.size() == 1
				&& ((Address)includedAddresses.get(0)).equals(Address.DEFAULT);
		final boolean hasAllExcluded = excludedAddresses.size() == 1
				&& ((Address)excludedAddresses.get(0)).equals(Address.DEFAULT);

		assert !(hasAllIncluded && hasAllExcluded);

		// For example, included=[DEFAULT] and excluded=[A] selects every address except A.
		if (hasAllIncluded) {
			return !excludedAddresses.contains(addr);
		} else if (hasAllExcluded) {
			return includedAddresses.contains(addr);
		} else {

			// With neither list set to "all", every queried address must appear in exactly one
			// list. If assertions are off, an address found in neither list is reported as not
			// selected.
			final boolean included = includedAddresses.contains(addr);
			final boolean excluded = excludedAddresses.contains(addr);
			assert !(included && excluded) : "Address " + addr + " is both included and excluded";
			assert !(!included && !excluded) : "Address " + addr + " is not included nor excluded";
			return included;
		}
	}

	// The [commonRegisterValues] names: register=value[(loc)]:reads:writes.

	public String getRegister() { return name; }

	public int getOffset() { return order; }

	public boolean isLocation() { return enabled; }

	public List getReads() { return includedAddresses; }

	public List getWrites() { return excludedAddresses; }

	public String getSource() { return name; }

	public int getTarget() { return order; }

	public boolean isMemoryDirect() { return enabled; }
}
