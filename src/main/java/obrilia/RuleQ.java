package obrilia;

import java.util.List;

/**
 * A shift or rotate of a memory word, "lsl.w (a0)", shifts by one: the count is made explicit.
 */
public class RuleQ extends LinePattern {
    protected RuleQ() {
        super("^~?(as|ls|ro|rox)[lr]\\.[bwl]$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        // Forms with two operands already carry a count; only a single memory operand matches.
        if (line.operands.length != 1) {
            return null;
        }
        return new PatternResult(line.mnemonic + " #$1," + line.operands[0]);
    }
}
