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
        // trap #0 with d0 = 1 (the line before) is the Linux exit: the program ends there.
        boolean exit = "trap #$0".equals(line.format()) && i > 0 && "moveq.l #$1,d0".equals(lines.get(i - 1).format());
        return exit ? new PatternResult("unknown", "terminated") : new PatternResult("unknown");
    }
}
