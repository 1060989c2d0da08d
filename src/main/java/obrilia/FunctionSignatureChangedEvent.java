/*
 * Pairs an AsmOwner with a MethodSignature. Both are fixed at construction and can only be read
 * back through the two getters.
 */
package obrilia;

/**
 * A key-entry pair
 */
public class FunctionSignatureChangedEvent
{
	private final AsmOwner key;
	private final MethodSignature entry;

	public FunctionSignatureChangedEvent(AsmOwner key, MethodSignature entry) {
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
