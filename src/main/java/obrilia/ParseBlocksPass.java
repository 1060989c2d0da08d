/*
 * Turns every SplitBlock of the flow graph into statements by parsing it with the default
 * BlockParser and adding each result to the method, then fixes the blocks and recomputes liveness.
 */
package obrilia;

import java.util.List;

public class ParseBlocksPass extends DecompilerPass {
    private final MethodEmitter options;
    private final AsmProgram labelMap;
    private final MethodSignature edgeBuilder;
    private final BinaryReader stackTracker;

    public ParseBlocksPass(MethodEmitter options,
            AsmProgram labelMap,
            MethodSignature edgeBuilder,
            BinaryReader stackTracker) {
        super("parsed", "parse blocks", PassRequirement.STATEMENTS);
        this.options = options;
        this.labelMap = labelMap;
        this.edgeBuilder = edgeBuilder;
        this.stackTracker = stackTracker;
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        // Blocks are parsed in flow-graph order. Every parse gets the same options, label map,
        // edge builder and stack tracker objects, so any state they keep is shared by all blocks.
        for (SplitBlock b : (List<SplitBlock>) decompiler.getFlowGraph().getBlocks()) {
            decompiler.addStatement(b.parse(BlockParser.DEFAULT, edgeBuilder, options, decompiler, labelMap, stackTracker));
        }
        // Fixing and liveness run once, after all blocks have been added.
        decompiler.fixBlocks();
        decompiler.recomputeLiveness();
    }
}
