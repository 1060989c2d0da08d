package obrilia;

import java.util.List;

//
// Constructs regions and simplifies the expressions of all steps.
public class RegionConstructionPass extends DecompilerPass {
    private final boolean preserveOrder;

    public RegionConstructionPass(boolean preserveOrder) {
        // Region construction fixes the ordering mode before simplifying.
        super("region", "construct regions", PassRequirement.REGIONS);
        this.preserveOrder = preserveOrder;
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        decompiler.setPreserveOrder(preserveOrder);
        simplifyStatements(decompiler);
        decompiler.refresh();
        decompiler.buildFlow(preserveOrder);
    }

    //
    // Replaces the expression of every step with its simplified form.
    private void simplifyStatements(MethodDecompiler decomp) {
        for (BasicBlock3 block : (List<BasicBlock3>) decomp.getBlocks()) {
            // Null expressions are skipped; every other expression is replaced by its simplified
            // copy.
            for (BlockJump step : (List<BlockJump>) block.jumps) {
                final Expression2 expr = step.getExpression();
                if (expr != null)
                    step.setCondition(expr.simplified());
            }
        }
    }
}
