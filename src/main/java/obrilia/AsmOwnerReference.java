package obrilia;

/**
 * Immutable holder for one AsmOwner.
 */
public class AsmOwnerReference
{
	private final AsmOwner value;

	public AsmOwnerReference(AsmOwner value) {
		this.value = value;
	}

	public AsmOwner getValue() {
		return value;
	}
}
