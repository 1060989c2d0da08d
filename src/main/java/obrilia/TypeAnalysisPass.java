package obrilia;

import java.util.List;

public class TypeAnalysisPass extends DecompilerPass {

	private static final Logger logger = Logger.forClass(TypeAnalysisPass.class);

	private final Context2 typeInfo;

	private final List hints;

	public TypeAnalysisPass(Context2 typeInfo, List hints) {
		super("types", "type analysis", PassRequirement.STATEMENTS);
		this.typeInfo = typeInfo;
		this.hints = hints;
	}

	@Override
	public void runPass(ProgressFactory m, MethodDecompiler d) {
		// Hints are added on every run, before statements are built.
		typeInfo.addHints(hints);
		d.decompileToStatements();
	}
}
