package obrilia;

import java.util.List;

/**
 * "unlk a6" drops the frame and restores a6: a7 = a6, then pop a6.
 */
public class RuleL extends LinePattern {
    protected RuleL() {
        super("^unlk$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        assert line.operands.length == 1 : line;
        // a7 must take a6's value before the saved a6 is popped from there.
        return new PatternResult("~movea.l " + line.operands[0] + ",a7", "pop.l " + line.operands[0]);
    }
}
