/*
 * Splits the method's instructions into basic blocks with a BlockSplitter that starts at the
 * AsmOwner's address and accepts every block. The resulting container is stored as the method's
 * flow graph.
 */
package obrilia;

import java.util.TreeSet;

/**
 * Splits a method into basic blocks.
 *
 */
public class CreateBlocksPass extends DecompilerPass {
    private final AsmOwner blockFactory;

    public CreateBlocksPass(AsmOwner blockFactory) {
        super("blocks", "create blocks", PassRequirement.ASM_BLOCKS);
        this.blockFactory = blockFactory;
    }

    @Override
    public void runPass(ProgressFactory method, MethodDecompiler methodDecompiler) {
        final BlockSplitter splitter = new BlockSplitter(methodDecompiler.getInstructions(),
                new TreeSet(), false, blockFactory.getAddress(), BlockSplitter.acceptAll);
        splitter.split();
        methodDecompiler.setFlowGraph(splitter.getBlockContainer());
    }

}
