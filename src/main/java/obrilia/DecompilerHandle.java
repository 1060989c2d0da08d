package obrilia;

public class DecompilerHandle
{
	public final ProgramDecompiler target;

	public DecompilerHandle(ProgramDecompiler target) {
		this.target = target;
	}
}
