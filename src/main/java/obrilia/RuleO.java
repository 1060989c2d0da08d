package obrilia;

import java.util.List;

/**
 * "swap.w dN" exchanges the register halves: a rotate by 16 without flags, then tst for N and Z
 * (V and C cleared, X kept).
 */
public class RuleO extends LinePattern {
    final M68kOptimizer owner;

    protected RuleO(M68kOptimizer owner) {
        super("^swap(\\.w)?$");
        this.owner = owner;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        assert line.operands.length == 1 && owner.context.isRegisterName(line.operands[0]) : line;
        // Rotating 32 bits by 16 swaps the halves: $12345678 becomes $56781234.
        return new PatternResult("~ror.l #$10," + line.operands[0], "tst.l " + line.operands[0]);
    }
}
