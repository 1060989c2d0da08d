package obrilia;

import java.util.List;

/**
 * A 32-bit pop into a segment register pops four bytes and keeps the low word: the value goes
 * through etp and its low half tp is moved into the segment register.
 */
public class NarrowRule extends BaseRule {
    final Ia32ArrayRules rules;

    protected NarrowRule(Ia32ArrayRules rules) {
        super("^l\\.pop$");
        this.rules = rules;
    }

    @Override
    public PatternResult apply(List lines, int index, AsmLine line) {
        assert line.operands.length == 1 : line;
        String dest = line.operands[0];
        // Pops into anything but a segment register return null and are left to other rules.
        if (!rules.settings.isRegister(dest) || !rules.settings.isSegment(dest)) {
            return null;
        }
        // "l.pop ds" becomes "l.pop etp" followed by "~w.mov ds,tp".
        return new PatternResult("l.pop etp", "~w.mov " + dest + ",tp");
    }
}
