/*
 * Resolves an address to a line of the given list. An address in the list resolves to itself. Any
 * other address is looked up by its context-free form among definitions built from the list. A
 * definition is the first address of each run of consecutive entries that share a non-default
 * context, keyed by that address with its context stripped.
 */
package obrilia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddressList extends LineMapper
{
	private static final Logger log = Logger.forClass(AddressList.class);
	private final Set lineSet;
	private final Map definitions;

	public AddressList(final List list)
	{
		definitions = buildDefinitions(list);
		lineSet = new HashSet(list);
	}

	/**
	 * An address outside the list must carry the default context; one with no definition is logged
	 * and returned unchanged rather than failing.
	 */
	public Address resolveLine(final Address address)
	{
		if (lineSet.contains(address))
			return address;
		assert address.isDefault();
		final Address definition = (Address) definitions.get(address);
		if (definition != null)
			return definition;
		log.warn("Referencing unknown line " + address);
		return address;
	}

	private Map buildDefinitions(final List list)
	{
		final Map map = new HashMap();
		Context3 context;
		context = Context3.DEFAULT_CONTEXT;
		// Walks the list in order, tracking the context of the previous entry. Example: contexts
		// D, A, A, D, B record only the second and fifth entries, because only those start a new
		// non-default context.
		for (final Address address : (List<Address>) list)
			if (!address.getContext().equals(context)) {
				// A switch back to the default context records nothing but still updates the
				// tracked context, so a later run in the same named context counts as new again.
				if (address.getContext() != Context3.DEFAULT_CONTEXT) {
					assert address.index == 0;
					final Address stripped = address.stripContext();
					assert !map.containsKey(stripped)
							: "Multiple definitions of " + address + " " + map.get(stripped);
					map.put(stripped, address);
				}
				context = address.getContext();
			}
		return map;
	}

	@Override
	public Object resolveObject(final Object o)
	{
		return resolveLine((Address) o);
	}
}
