package obrilia;

/**
 * Immutable pair of an address and a code problem.
 */
public class AddressProblemPair
{
	private final Address first;
	private final CodeProblem second;

	public AddressProblemPair(Address first, CodeProblem second) {
		this.first = first;
		this.second = second;
	}

	public Address getFirst() {
		return first;
	}

	public CodeProblem getSecond() {
		return second;
	}
}
