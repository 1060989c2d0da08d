package obrilia;

import java.util.List;

public class RegValuePropagationPass extends DecompilerPass {
    private static final Logger logger = Logger.getLogger(RegValuePropagationPass.class);

    final boolean preserveRegs;
    final boolean flagsOnly;

    public RegValuePropagationPass(boolean preserveRegs, boolean flagsOnly) {
        super("propagate_reg_values", "propagate register values", PassRequirement.STATEMENTS_WITH_LOADS);
        this.preserveRegs = preserveRegs;
        this.flagsOnly = flagsOnly;
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        // Propagation repeats until stable, then the blocks are finished and refreshed.
        propagateUntilStable(decompiler);
        decompiler.finishBlocks();
        decompiler.refresh();
    }

    /**
     * Uses propagatePass() until that is no longer successful.
     */
    private void propagateUntilStable(MethodDecompiler decompiler) {
        int i = 0;

        // The analysis is rebuilt each round because the previous round changed the blocks.
        while (propagatePass(new VariableAnalyzer(decompiler).analyze(), decompiler)) {
            // Only assertions bound the loop; with them off, it runs until no change is reported.
            assert i < 40 : "Too many loops";
            i++;
            // Simplified before the next round, so that the phis see the folded values (a push and
            // a pop in a loop leave the stack pointer as it was).
            decompiler.finishBlocks();
        }
    }

    /**
     * Propagates values in all blocks, then resolves their phis.
     * @return true if anything changed
     */
    private boolean propagatePass(ValueIndex values, MethodDecompiler decompiler) {
        boolean propagated = false;

        final AddressFilter regFilter = new RegPropagationFilter(this);
        final AddressFilter localFilter = new LocalVarFilter(this);

        for (BasicBlock3 basicBlock : (List<BasicBlock3>) decompiler.getBlocks()) {
            // All blocks propagate values before any phis are resolved, and both passes use the
            // same analysis.
            propagated |= basicBlock.propagateValues(values, localFilter, regFilter);
        }

        for (BasicBlock3 basicBlock : (List<BasicBlock3>) decompiler.getBlocks()) {
            propagated |= basicBlock.resolvePhis(values);
        }

        return propagated;
    }
}
