/*
 * Immutable holder of one public target reference, assigned once in the constructor.
 */
package obrilia;

public class DecompilerReference
{
	public final ProgramDecompiler target;

	public DecompilerReference(ProgramDecompiler target) {
		this.target = target;
	}
}
