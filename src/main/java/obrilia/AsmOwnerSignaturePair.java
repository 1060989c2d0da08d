package obrilia;

/**
 * A key-entry pair
 */
public class AsmOwnerSignaturePair
{
	private final AsmOwner key;
	private final MethodSignature entry;

	public AsmOwnerSignaturePair(AsmOwner key, MethodSignature entry) {
		this.key = key;
		this.entry = entry;
	}

	public AsmOwner getKey() {
		return key;
	}

	public MethodSignature getEntry() {
		return entry;
	}

}
