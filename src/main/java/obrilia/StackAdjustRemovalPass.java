/*
 * Deletes every PaddingInstruction from each block. Then, with assertions enabled, it checks that
 * no StackAdjustInstruction is left.
 */
package obrilia;

import java.util.Iterator;
import java.util.List;

public class StackAdjustRemovalPass extends DecompilerPass {
    public StackAdjustRemovalPass() {
        super("remove_stack_adjust",
                "remove stack adjustments",
                PassRequirement.STATEMENTS);
    }

    @Override
    protected void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        for (BasicBlock3 block : (List<BasicBlock3>) decompiler.getBlocks()) {
            // Removing through the iterator avoids the ConcurrentModificationException that
            // removing from the list inside the loop would raise.
            for (Iterator iterator = block.statements.iterator(); iterator.hasNext();) {
                final Statement statement = (Statement) iterator.next();
                if (statement instanceof PaddingInstruction) {
                    iterator.remove();
                }
            }

            // No stack pointer changes may remain at this point
            for (Statement statement : (List<Statement>) block.statements) {
                assert !(statement instanceof StackAdjustInstruction) : "Have " + statement;
            }
        }
    }
}
