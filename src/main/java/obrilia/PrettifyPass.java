/*
 * Calls normalizeEntry on every block of the method in list order, then dumps the statements.
 */
package obrilia;

import java.util.List;

public class PrettifyPass extends DecompilerPass {
    public PrettifyPass() {

        super("prettify",
                "prettify", PassRequirement.STATEMENTS);
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        for (BasicBlock3 basicBlock : (List<BasicBlock3>) decompiler.getBlocks()) {
            basicBlock.normalizeEntry();
        }
    }
}
