package obrilia;

/**
 * Immutable holder for one AsmOwner.
 */
public class AsmOwnerHolder
{
	private final AsmOwner value;

	public AsmOwnerHolder(AsmOwner value) {
		this.value = value;
	}

	public AsmOwner getValue() {
		return value;
	}
}
