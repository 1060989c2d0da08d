package obrilia;

import java.util.List;

/**
 * "move.l (a7)+,dN" becomes a pop; a data register then gets the move's flags through a tst.
 * movea sets no flags.
 */
public class RuleN extends LinePattern {
    final M68kOptimizer owner;

    protected RuleN(M68kOptimizer owner) {
        super("^~?movea?\\.[wl]$");
        this.owner = owner;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        // Only pops into a register match; memory destinations return null.
        if (line.operands.length != 2 || !"(a7)+".equals(line.operands[0]) || !owner.context.isRegisterName(line.operands[1])) {
            return null;
        }
        String register = line.operands[1];
        String suffix = sizeSuffix(line);
        // The word goes through t0 so movea.w sign-extends it to all 32 bits.
        if (register.startsWith("a") && "w".equals(suffix)) {
            return new PatternResult("pop.w t0", "~movea.w t0," + register);
        }
        // Address registers set no flags and '~' lines need none, so no tst follows.
        if (register.startsWith("a") || line.mnemonic.startsWith("~")) {
            return new PatternResult("pop." + suffix + " " + register);
        }
        return new PatternResult("pop." + suffix + " " + register, "tst." + suffix + " " + register);
    }
}
