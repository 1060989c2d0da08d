/*
 * A labeled user input holding one function MethodSignature.
 */
package obrilia;

public class SignatureInput extends UserInput
{
	private final MethodSignature signature;

	public SignatureInput(String label, MethodSignature signature)
	{
		super(label);
		this.signature = signature;
	}

	public MethodSignature getSignature()
	{
		return signature;
	}
}
