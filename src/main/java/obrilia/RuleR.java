package obrilia;

import java.util.List;

/**
 * "rtr" pops the condition codes and returns: the popped word is dropped and the flags become
 * undefined.
 */
public class RuleR extends LinePattern {
    protected RuleR() {
        super("^rtr$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        // popd #$2 drops the status word so that rts finds the return address.
        return new PatternResult("popd #$2", "undefflags", "rts");
    }
}
