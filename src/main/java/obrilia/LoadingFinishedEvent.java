package obrilia;

public class LoadingFinishedEvent
{
	public final ProgramDecompiler target;

	public LoadingFinishedEvent(ProgramDecompiler target) {
		this.target = target;
	}
}
