/*
 * Makes a single forward sweep over the block list by index, followed by a refresh and a liveness
 * recomputation.
 */
package obrilia;

//
// Removes blocks without predecessors, except the entry block.
public class UnreachableBlockRemovalPass extends DecompilerPass {
    private static final Logger logger = Logger.getLogger(UnreachableBlockRemovalPass.class);

    public UnreachableBlockRemovalPass() {
        super("remove_unreachable_blocks",
                "remove unreachable blocks",
                PassRequirement.STATEMENTS_WITH_DEPS);
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        for (int i = 0; i < decompiler.getBlocks().size(); i++) {
            final BasicBlock3 block = (BasicBlock3) decompiler.getBlocks().get(i);
            // The entry block is kept even though nothing precedes it.
            if (block.predecessors.isEmpty() && block.index != decompiler.getEntryIndex()) {
                decompiler.removeBlock(block);
                // Stepping back one makes the next iteration look at the same index again, which
                // is what the sweep needs when removeBlock shrinks the list.
                i--;
            }
        }
        // Needs refreshing to remove dead links.
        decompiler.refresh();
        decompiler.recomputeLiveness();
    }
}
