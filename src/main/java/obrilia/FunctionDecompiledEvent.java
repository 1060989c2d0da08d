/*
 * Carries one AsmOwner, which is set at construction and read back through getValue.
 */
package obrilia;

public class FunctionDecompiledEvent
{
	private final AsmOwner value;

	public FunctionDecompiledEvent(AsmOwner value) {
		this.value = value;
	}

	public AsmOwner getValue() {
		return value;
	}
}
