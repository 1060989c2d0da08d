package obrilia;

public class SimplifyPass extends DecompilerPass {
	public SimplifyPass() {
		super("simplify", "simplify", PassRequirement.STATEMENTS);
	}

	@Override
	public void runPass(ProgressFactory passCount, MethodDecompiler d2) {
		d2.simplify();
	}
}
