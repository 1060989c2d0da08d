package obrilia;

import java.util.List;

/**
 * The byte copy loop "move.b (aS)+,(aD)+" with "dbf dN" back to it copies dN.w + 1 bytes: it
 * becomes a memcpy macro, after which both pointers are advanced and the counter is $ffff.
 */
public class RuleG extends LinePattern {
    final M68kOptimizer owner;

    protected RuleG(M68kOptimizer owner) {
        super("^move\\.b$", 1);
        this.owner = owner;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        AsmLine next = lines.get(i + 1);
        if (line.operands.length != 2 || !line.operands[0].endsWith(")+") || !line.operands[1].endsWith(")+")) {
            return null;
        }
        // dbf must branch back to the move itself, or this is not the one-instruction loop.
        if (!"dbf".equals(next.mnemonic) || next.operands.length != 2 || !line.getAddress().equals(locAddress(next.operands[1]))) {
            return null;
        }
        // Drops the trailing '+': "(a0)+" becomes "(a0)"; substring(1, 3) below then takes "a0".
        String src = line.operands[0].substring(0, line.operands[0].length() - 1);
        String dest = line.operands[1].substring(0, line.operands[1].length() - 1);
        String counter = next.operands[0];
        // The moveq zero-extends the counter word before the +1: a counter of 9 copies 10 bytes,
        // and $ffff copies 65536.
        return new PatternResult(1,
                "~moveq.l #0,t0",
                "~move.w " + counter + ",t0",
                "~addq.l #$1,t0",
                "macro _memcpy,dest=" + dest + ",src=" + src + ",n=t0",
                "~adda.l t0," + src.substring(1, 3),
                "~adda.l t0," + dest.substring(1, 3),
                "~move.w #$ffff," + counter,
                "undefflags");
    }
}
