package obrilia;

public class LoadingStartedEvent
{
	public final ProgramDecompiler target;

	public LoadingStartedEvent(ProgramDecompiler target) {
		this.target = target;
	}
}
