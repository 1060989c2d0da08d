package obrilia;

import java.util.List;

/**
 * "trap #$n", "illegal", "stop" and "reset" hand control to the system, which is not modelled:
 * they are kept as unknown lines.
 */
public class RuleT extends LinePattern {
    protected RuleT() {
        super("^(trap|illegal|stop|reset)$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        return new PatternResult("unknown");
    }
}
