/*
 * Inserts a fresh block in front of the method's entry, makes it the new entry, and gives it the
 * initial definitions from the MethodEmitter passed in. When no existing block reports itself as
 * an entry candidate, a second new block is added holding a single void statement. The new entry
 * reaches it through a conditional jump placed ahead of the unconditional jump to the old entry.
 */
package obrilia;

import java.util.Iterator;
import java.util.List;

/**
 * Adds a new entry block.
 *
 */
public class NewEntryBlockPass extends DecompilerPass {
    private final MethodEmitter entryValues;

    public NewEntryBlockPass(MethodEmitter entryValues) {
        super("new_entry_block", "new entry block with initial values", PassRequirement.STATEMENTS_WITH_DEPS);
        this.entryValues = entryValues;
    }

    @Override
    public void runPass(ProgressFactory method, MethodDecompiler methodDecompiler) {
        final BasicBlock3 entryBlock = (BasicBlock3) methodDecompiler.newBlock();

        if (!hasEntryCandidate(methodDecompiler)) {
            // Adds a dummy block reached through an opaque condition
            final BasicBlock3 dummy = (BasicBlock3) methodDecompiler.newBlock();

            final VoidExpression voidExpression = new VoidExpression();
            voidExpression.setVoidSize();
            // The dummy block gets no jumps of its own here.
            dummy.statements.add(new OperandInstruction(voidExpression));

            final FunctionCall trueCall = new FunctionCall(new Symbol("_obrilia_opaqueTrue"));
            trueCall.setBoolSize();
            final NotExpr notTrue = new NotExpr(trueCall);
            notTrue.setBoolSize();
            // Because it is added first, this conditional jump precedes the unconditional one in
            // the entry block's jump list.
            entryBlock.jumps.add(new BlockJump(notTrue, dummy.getIndex()));
        }

        // The unconditional jump leads to the former entry, which is read before setEntryBlockId
        // replaces it.
        entryBlock.jumps.add(new BlockJump(null, methodDecompiler.getEntryIndex()));
        methodDecompiler.setEntryIndex(entryBlock.index);

        methodDecompiler.addInitialDefs(entryValues, entryBlock);
        // Refreshing the blocks and recomputing call dependencies come last, once every new block,
        // jump and definition is in place.
        methodDecompiler.refreshBlocks();
        methodDecompiler.computeCallDeps();
    }

    private boolean hasEntryCandidate(MethodDecompiler methodDecompiler) {
        for (Iterator blockIt = methodDecompiler.getBlockList().iterator(); blockIt.hasNext(); ) {
            BasicBlock3 block = (BasicBlock3) blockIt.next();
            if (block.isEntryCandidate()) {
                return true;
            }
        }
        return false;
    }

}
