package obrilia;

import java.util.List;

/**
 * "or r,r" only sets the flags from r, so it becomes "test r,r" and r is not written.
 */
public class OrRule extends BaseRule {
    final Ia32ArrayRules rules;

    protected OrRule(Ia32ArrayRules rules) {
        super("^[bwl]\\.or$");
        this.rules = rules;
    }

    @Override
    public PatternResult apply(List lines, int index, AsmLine line) {
        assert line.operands.length == 2 : line;
        String dest = line.operands[0];
        // Only a register or'ed with itself qualifies; memory operands and distinct registers
        // return null.
        if (!dest.equals(line.operands[1]) || !rules.settings.isRegister(dest)) {
            return null;
        }
        // The size prefix is kept: "w.or ax,ax" becomes "w.test ax,ax".
        return new PatternResult(line.mnemonic.substring(0, 2) + "test " + dest + "," + dest);
    }
}
