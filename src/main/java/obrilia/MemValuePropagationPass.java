/*
 * Builds one ValueIndex for the method, lets each block process its entries against it, then
 * finishes the blocks. The dump shows stores.
 */
package obrilia;

import java.util.List;

public class MemValuePropagationPass extends DecompilerPass {
    public MemValuePropagationPass() {
        super("propagate_mem_values", "propagate memory values", PassRequirement.STATEMENTS_WITH_STORES);
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        final ValueIndex values = createValues(decompiler);

        for (BasicBlock3 basicBlock : (List<BasicBlock3>) decompiler.getBlocks()) {
            basicBlock.processEntries(values);
        }

        decompiler.finishBlocks();
    }

    /**
     * Protected, so a subclass can supply a different ValueIndex.
     */
    protected ValueIndex createValues(MethodDecompiler decompiler) {
        return new VariableAnalyzer(decompiler).analyze();
    }
}
