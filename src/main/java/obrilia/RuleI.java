package obrilia;

import java.util.List;

/**
 * The scan loop "tst.b (aN)+" with "bne" back to it becomes a strlen macro; aN ends one past the
 * terminator.
 */
public class RuleI extends LinePattern {
    final M68kOptimizer owner;

    protected RuleI(M68kOptimizer owner) {
        super("^tst\\.b$", 1);
        this.owner = owner;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        AsmLine next = lines.get(i + 1);
        if (line.operands.length != 1 || !line.operands[0].endsWith(")+")) {
            return null;
        }
        // bne must branch back to the tst itself; any other target is a different loop.
        if (!"bne".equals(next.mnemonic) || next.operands.length != 1 || !line.getAddress().equals(locAddress(next.operands[0]))) {
            return null;
        }
        String pointer = line.operands[0].substring(0, line.operands[0].length() - 1);
        // The terminator is also tested and passed, so aN moves by length + 1: an empty string
        // moves it by 1.
        return new PatternResult(1,
                "macro len=t0,_strlen,s=" + pointer,
                "~addq.l #$1,t0",
                "~adda.l t0," + pointer.substring(1, 3),
                "undefflags");
    }
}
