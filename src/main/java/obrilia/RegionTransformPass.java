/*
 * Applies the ternary region transform, runs register value propagation four times and memory
 * propagation once, then drops unused registers and turns order preservation on.
 */
package obrilia;

public class RegionTransformPass extends DecompilerPass {
    public RegionTransformPass() {
        super("regio_transform", "Flow transformations of regions", PassRequirement.REGIONS);
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        applyFlowTransforms(decompiler);
        // The flag pairs run in this order: preserve all, preserve flags only, then the same two
        // without preserving. Each run repeats until a round changes nothing.
        new RegValuePropagationPass(true, false).runPass(info, decompiler);
        new RegValuePropagationPass(true, true).runPass(info, decompiler);
        new RegValuePropagationPass(false, false).runPass(info, decompiler);
        new RegValuePropagationPass(false, true).runPass(info, decompiler);
        new MemValuePropagationPass().runPass(info, decompiler);

        // Remove registers left unused by the propagation
        decompiler.removeUnusedRegisters();
        decompiler.setPreserveOrder(true);
    }

    public void applyFlowTransforms(MethodDecompiler decompiler) {
        new TernaryRegionPass(decompiler, decompiler.getResult()).run();
    }
}
