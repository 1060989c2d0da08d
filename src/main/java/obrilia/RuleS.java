package obrilia;

import java.util.List;

/**
 * "rtd #$n" returns and frees n argument bytes; it becomes a plain rts, which drops n: a caller
 * takes the bytes a callee frees from its signature, and the M68k parser sets none from a return
 * (the decoder makes no rtd line).
 */
public class RuleS extends LinePattern {
    protected RuleS() {
        super("^rtd$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        return new PatternResult("rts");
    }
}
