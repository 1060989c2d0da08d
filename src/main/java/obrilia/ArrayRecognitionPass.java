/*
 * Statement-level pass that runs an InductionAnalyzer over the method, using the shared Context2
 * instance, and then dumps the statements.
 */
package obrilia;

public class ArrayRecognitionPass extends DecompilerPass {
    public ArrayRecognitionPass() {
        super("arrays",
                "recognize arrays", PassRequirement.STATEMENTS);
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        new InductionAnalyzer(decompiler, Context2.instance).analyze();
    }
}
