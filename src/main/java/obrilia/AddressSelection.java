/*
 * Immutable pair of an address and a code problem, which getSecond returns.
 */
package obrilia;

public class AddressSelection
{
	private final Address first;
	private final CodeProblem second;

	public AddressSelection(Address first, CodeProblem second) {
		this.first = first;
		this.second = second;
	}

	public Address getAddress() {
		return first;
	}

	public CodeProblem getSecond() {
		return second;
	}
}
