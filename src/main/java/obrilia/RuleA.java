package obrilia;

import java.util.List;

/**
 * Lowers pea: a location's address is pushed as an immediate, any other operand goes through lea
 * into t0. pea leaves the flags alone, so neither line computes any.
 */
public class RuleA extends LinePattern {
    protected RuleA() {
        super("^pea(\\.l)?$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        assert line.operands.length == 1 : line;
        String operand = line.operands[0];
        // Only (loc) addresses are constants that can be pushed directly; register-based ones need
        // lea to evaluate.
        if (operand.endsWith("(loc)")) {
            return new PatternResult("push.l #" + operand);
        }
        // t0 is overwritten.
        return new PatternResult("lea " + operand + ",t0", "push.l t0");
    }
}
