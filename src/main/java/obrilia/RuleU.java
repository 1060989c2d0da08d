package obrilia;

import java.util.List;

/**
 * Writes to the condition codes, "andi.b #$fe,ccr", "ori", "eori" or "move.w d0,ccr", leave the
 * flags undefined; the status register itself is not modelled.
 */
public class RuleU extends LinePattern {
    protected RuleU() {
        super("^(andi|ori|eori|move)\\.[bw]$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        // The same mnemonics with any other destination are plain arithmetic and return null; sr
        // is treated like ccr.
        if (line.operands.length != 2 || !("ccr".equals(line.operands[1]) || "sr".equals(line.operands[1]))) {
            return null;
        }
        return new PatternResult("undefflags");
    }
}
