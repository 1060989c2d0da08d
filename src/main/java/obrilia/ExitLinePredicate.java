/*
 * Accepts an address only when there is a section at it and that section is a text section; accept
 * casts its argument to Address.
 */
package obrilia;

public class ExitLinePredicate extends AddressFilter
{
	private final Context analysis;

	public ExitLinePredicate(final Context analysis)
	{
		this.analysis = analysis;
	}

	public boolean isConstantTrue(final Address address)
	{
		final Section section = analysis.findSectionAt(address, 0);
		return section != null && section.isText();
	}

	@Override
	public boolean accept(final Object o)
	{
		return isConstantTrue((Address) o);
	}
}
