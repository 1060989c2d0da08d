package obrilia;

public class DecompilerHolder
{
	private final ProgramDecompiler target;

	public DecompilerHolder(ProgramDecompiler target) {
		this.target = target;
	}

	public ProgramDecompiler getTarget() {
		return target;
	}
}
