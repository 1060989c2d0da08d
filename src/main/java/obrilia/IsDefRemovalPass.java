/*
 * Builds one ValueIndex for the method before rewriting, then rewrites its statements so that
 * every IsDefined test becomes a constant.
 */
package obrilia;

public class IsDefRemovalPass extends DecompilerPass {
    public IsDefRemovalPass() {
        super("remove_is_def", "evaluate ISDEF", PassRequirement.STATEMENTS);
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        final ValueIndex values = new VariableAnalyzer(decompiler).analyze();

        decompiler.applyRewriter(new SelectiveRewriter(false, false, new ExprRewriter(new IsDefEvaluator(this, values))));
    }
}
