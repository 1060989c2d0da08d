package obrilia;

import java.util.List;

/**
 * "movem.l d2-d3/a2,-(a7)" becomes one push per register. The highest register is pushed first,
 * so d0 ends up at the lowest address as movem stores it. movem changes no flags.
 */
public class RuleD extends LinePattern {
    final M68kOptimizer owner;

    protected RuleD(M68kOptimizer owner) {
        super("^movem\\.[wl]$");
        this.owner = owner;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        // Only the predecrement form onto a7 is a push; every other movem returns null here.
        if (line.operands.length != 2 || !"-(a7)".equals(line.operands[1])) {
            return null;
        }
        List<String> registers = registerList(line.operands[0]);
        PatternResult result = new PatternResult();
        // Reverse order: d2-d3/a2 pushes a2, d3 and then d2, leaving d2 at the lowest address.
        for (int k = registers.size() - 1; k >= 0; k--) {
            assert owner.context.isRegisterName(registers.get(k)) : line;
            result.addReplacements("push." + sizeSuffix(line) + " " + registers.get(k));
        }
        return result;
    }
}
