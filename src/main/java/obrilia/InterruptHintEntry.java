/*
 * Holds one interrupt hint: the constructor hands the comment to UserInput and sets the address
 * and four parameters in final fields, which each getter returns unchanged.
 */
package obrilia;

/**
 * User input from the [interruptHint] section: an address and four interrupt parameters.
 */
public final class InterruptHintEntry extends UserInput
{
	private final Address address;
	/**
	 * The parameters are stored without any range check.
	 */
	private final int param1;
	private final int param2;
	private final int param3;
	private final int param4;

	public InterruptHintEntry(String comment, Address address, int param1, int param2, int param3, int param4)
	{
		super(comment);
		this.address = address;
		this.param1 = param1;
		this.param2 = param2;
		this.param3 = param3;
		this.param4 = param4;
	}

	public Address getAddress()
	{
		return address;
	}

	public int getParam1()
	{
		return param1;
	}

	public int getParam2()
	{
		return param2;
	}

	public int getParam3()
	{
		return param3;
	}

	public int getParam4()
	{
		return param4;
	}
}
