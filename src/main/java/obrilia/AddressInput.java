/*
 * A labeled user input naming one data address, which AsmProgram records as a data address.
 * Equality and hashing use only the address and ignore the label.
 */
package obrilia;

public final class AddressInput extends UserInput
{
	private final Address address;

	public AddressInput(String label, Address address)
	{
		super(label);
		this.address = address;
	}

	public Address getAddress()
	{
		return address;
	}

	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AddressInput that = (AddressInput) o;

		if (address != null ? !address.equals(that.address) : that.address != null) return false;

		return true;
	}

	public int hashCode()
	{
		return address != null ? address.hashCode() : 0;
	}
}
