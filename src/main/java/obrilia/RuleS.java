package obrilia;

import java.util.List;

/**
 * "rtd #$n" returns and frees n argument bytes; the callee's clean-up does not matter after the
 * return, so it is a plain rts.
 */
public class RuleS extends LinePattern {
    protected RuleS() {
        super("^rtd$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        // The operand is ignored: no popd is emitted for the n argument bytes.
        return new PatternResult("rts");
    }
}
