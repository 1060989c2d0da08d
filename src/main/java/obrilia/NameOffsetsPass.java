/*
 * Passes the single SymbolTable given at construction to applyDefaults on every block, in
 * block-list order, and dumps the statements afterward.
 */
package obrilia;

import java.util.List;

//
// Applies the offset names to every block.
public class NameOffsetsPass extends DecompilerPass {
    private final SymbolTable offsetMap;

    public NameOffsetsPass(SymbolTable offsetMap) {
        super("name_offsets", "name offsets", PassRequirement.STATEMENTS);
        this.offsetMap = offsetMap;
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        for (BasicBlock3 block : (List<BasicBlock3>) decompiler.getBlocks()) {
            block.applyDefaults(offsetMap);
        }
    }
}
