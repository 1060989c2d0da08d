package obrilia;

import java.util.TreeSet;

/**
 * Splits a method into basic blocks.
 *
 */
public class CreateBlocksPass extends DecompilerPass {
    private final Function2 blockFactory;

    public CreateBlocksPass(Function2 blockFactory) {
        super("blocks", "create blocks", PassRequirement.ASM_BLOCKS);
        this.blockFactory = blockFactory;
    }

    @Override
    public void runPass(MethodInfo method, MethodDecompiler methodDecompiler) {
        // Splits with an empty starting set of split points, the factory's filter and a filter
        // that accepts every block.
        final BlockSplitter splitter = new BlockSplitter(methodDecompiler.getBlocks(),
                new TreeSet(), false, blockFactory.getFilter(), BlockSplitter.acceptAll);
        splitter.split();
        // Later passes see the new block container instead of the old blocks.
        methodDecompiler.setBlockContainer(splitter.getBlockContainer());
    }

}
