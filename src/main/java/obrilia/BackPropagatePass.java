/*
 * Calls simplifyEntries once on each basic block of the method, in list order; the pass requires
 * statements and keeps no state of its own.
 */
package obrilia;

import java.util.Iterator;
import java.util.List;

/**
 * Runs back propagation on every block.
 *
 */
public class BackPropagatePass extends DecompilerPass {

    public BackPropagatePass() {
        super("back_propagate", "back propagate", PassRequirement.STATEMENTS);
    }

    @Override
    public void runPass(ProgressFactory method, MethodDecompiler methodDecompiler) {
        final List blocks = methodDecompiler.getBlockList();
        for (Iterator blockIt = blocks.iterator(); blockIt.hasNext(); ) {
            BasicBlock3 block = (BasicBlock3) blockIt.next();
            block.simplifyEntries();
        }
    }

}
