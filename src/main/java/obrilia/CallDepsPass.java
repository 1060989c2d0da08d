package obrilia;

/**
 * Finds symbols called by a routine.
 *
 */
public class CallDepsPass extends DecompilerPass {

    public CallDepsPass() {
        super("call_deps", "Call deps", PassRequirement.STATEMENTS_WITH_DEPS);
    }

    @Override
    public void runPass(ProgressFactory methodInfo, MethodDecompiler methodDecompiler) {
        methodDecompiler.computeCallDeps();
    }

}
