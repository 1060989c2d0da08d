/*
 * Calls removeUnusedRegisters on the method once and dumps its statements.
 */
package obrilia;

public class UnusedRegsPass extends DecompilerPass {
    public UnusedRegsPass() {
        super("unused_regs",
                "remove of unused registers", PassRequirement.STATEMENTS);
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        decompiler.removeUnusedRegisters();
    }
}
