package obrilia;

import java.util.List;

/**
 * "extb.l dN" sign-extends a byte to a long: ext.w without flags, then ext.l, which sets them.
 */
public class RuleP extends LinePattern {
    final M68kOptimizer owner;

    protected RuleP(M68kOptimizer owner) {
        super("^extb\\.l$");
        this.owner = owner;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        assert line.operands.length == 1 && owner.context.isRegisterName(line.operands[0]) : line;
        // ext.w widens the byte to a word, then ext.l widens the word to a long: $80 becomes
        // $ffffff80.
        return new PatternResult("~ext.w " + line.operands[0], "ext.l " + line.operands[0]);
    }
}
