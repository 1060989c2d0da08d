package obrilia;

import java.util.List;

//
// Moves the rlvs line to the top of the first block and adjusts
//   the lines that came before it by its size.
public class MoveRlvsPass extends DecompilerPass {
    private final MethodEmitter options;

    public MoveRlvsPass(MethodEmitter options) {
        super("rlvs_moved", "move rlvs", PassRequirement.ASM_BLOCKS);
        this.options = options;
    }

    @Override
    public void runPass(ProgressFactory info, MethodDecompiler decompiler) {
        // Only the first block of the flow graph is searched, so an rlvs line in any other block
        // is left in place.
        final SplitBlock e = (SplitBlock) decompiler.getFlowGraph().getEntryBlock();

        int rlvs = -1;
        int line = -1;
        InstructionEmitter con = options.getContext();
        List lines = e.lines;
        // If several rlvs lines occur, the last one sets both the size and the index.
        for (int i = 0; i < lines.size(); i++) {
            final AsmLine l = (AsmLine) lines.get(i);
            if ("rlvs".equals(l.mnemonic)) {
                // The first operand is read as a 4-byte constant.
                rlvs = (int) ((IntConst) con.parseOperand(l.operands[0], AccessKind2.READ, 4)).getLongValue();
                line = i;
            }
        }

        if (rlvs != -1) {
            // Adjust the lines that came before rlvs
            for (int i = 0; i < line; i++) {
                AsmLine l = (AsmLine) lines.get(i);
                // Lines that precede rlvs are shifted by its size before the reorder, while index
                // `line` still points at rlvs.
                options.processOperand(l, rlvs);
            }

            // And now move the rlvs itself to the top
            lines.add(0, lines.remove(line));
        }
    }
}
