package obrilia;

import java.util.List;

/**
 * The string copy loop "move.b (aS)+,(aD)+" with "bne" back to it becomes strlen and strcpy
 * macros; both pointers end one past the copied terminator.
 */
public class RuleH extends LinePattern {
    final M68kOptimizer owner;

    protected RuleH(M68kOptimizer owner) {
        super("^move\\.b$", 1);
        this.owner = owner;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        AsmLine next = lines.get(i + 1);
        if (line.operands.length != 2 || !line.operands[0].endsWith(")+") || !line.operands[1].endsWith(")+")) {
            return null;
        }
        // bne loops while the copied byte is nonzero, so the terminator is copied too.
        if (!"bne".equals(next.mnemonic) || next.operands.length != 1 || !line.getAddress().equals(locAddress(next.operands[0]))) {
            return null;
        }
        String src = line.operands[0].substring(0, line.operands[0].length() - 1);
        String dest = line.operands[1].substring(0, line.operands[1].length() - 1);
        // strlen leaves out the terminator, so both pointers move by t0 + 1: for "ab" that is 3.
        return new PatternResult(1,
                "macro len=t0,_strlen,s=" + src,
                "macro _strcpy,dest=" + dest + ",src=" + src,
                "~addq.l #$1,t0",
                "~adda.l t0," + src.substring(1, 3),
                "~adda.l t0," + dest.substring(1, 3),
                "undefflags");
    }
}
