package obrilia;

public class ProgramOpenedEvent
{
	/**
	 * Set once in the constructor and never replaced.
	 */
	private final ProgramDecompiler target;

	public ProgramOpenedEvent(ProgramDecompiler target) {
		this.target = target;
	}

	public ProgramDecompiler getTarget() {
		return target;
	}
}
