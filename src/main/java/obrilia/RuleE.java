package obrilia;

import java.util.List;

/**
 * "movem.l (a7)+,d2-d3/a2" becomes one pop per register, lowest register first. A word pop is
 * sign-extended to the whole register, as movem.w does; no flags change.
 */
public class RuleE extends LinePattern {
    final M68kOptimizer owner;

    protected RuleE(M68kOptimizer owner) {
        super("^movem\\.[wl]$");
        this.owner = owner;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        if (line.operands.length != 2 || !"(a7)+".equals(line.operands[0])) {
            return null;
        }
        PatternResult result = new PatternResult();
        // Ascending list order matches movem popping the lowest register first.
        for (String register : registerList(line.operands[1])) {
            assert owner.context.isRegisterName(register) : line;
            // Data registers take the word through t0 and then ext.l; address registers use
            // movea.w, which sign-extends on its own.
            if ("w".equals(sizeSuffix(line)) && register.startsWith("d")) {
                // The '~' lines compute no flags, matching movem leaving them alone.
                result.addReplacements("pop.w t0", "~move.w t0," + register, "~ext.l " + register);
            } else if ("w".equals(sizeSuffix(line))) {
                result.addReplacements("pop.w t0", "~movea.w t0," + register);
            } else {
                result.addReplacements("pop.l " + register);
            }
        }
        return result;
    }
}
