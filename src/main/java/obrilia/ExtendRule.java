package obrilia;

import java.util.List;

/**
 * A 32-bit push of a segment register pushes four bytes: the segment is zero-extended into etp,
 * which is pushed.
 */
public class ExtendRule extends BaseRule {
    final Ia32ArrayRules rules;

    protected ExtendRule(Ia32ArrayRules rules) {
        super("^l\\.push$");
        this.rules = rules;
    }

    @Override
    public PatternResult apply(List lines, int index, AsmLine line) {
        // A push has exactly one operand.
        assert line.operands.length == 1 : line;
        String src = line.operands[0];
        // Any other push returns null and is left to other rules.
        if (!rules.settings.isRegister(src) || !rules.settings.isSegment(src)) {
            return null;
        }
        // For example, "l.push fs" becomes "w.movzx etp,fs" followed by "l.push etp".
        return new PatternResult("w.movzx etp," + src, "l.push etp");
    }
}
