package obrilia;

import java.util.List;

/**
 * "move.w sr,X" or "move.w ccr,X" reads the status register, which is not modelled: X gets an
 * unknown value through t0 and the flags stay unchanged.
 */
public class RuleV extends LinePattern {
    protected RuleV() {
        super("^move\\.w$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        // Only reads of sr or ccr match; moves into them are handled by RuleU.
        if (line.operands.length != 2 || !("ccr".equals(line.operands[0]) || "sr".equals(line.operands[0]))) {
            return null;
        }
        // The ~move copies t0 into X without touching the flags.
        return new PatternResult("unknown", "~move.w t0," + line.operands[1]);
    }
}
