/*
 * Wraps one selected AsmOwner, handed back unchanged by getValue.
 */
package obrilia;

public class SymbolSelectedEvent
{
	private final AsmOwner value;

	public SymbolSelectedEvent(AsmOwner value) {
		this.value = value;
	}

	public AsmOwner getValue() {
		return value;
	}
}
