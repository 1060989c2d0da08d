/*
 * Matches l.sub. When the destination is esp, it returns the original line prefixed with ~ and
 * followed by a trashflags line. Any other destination gives null.
 */
package obrilia;

import java.util.List;

public class EspSubRule extends BaseRule {
    static final boolean assertionsDisabled = !Ia32ArrayRules.class.desiredAssertionStatus();

    protected EspSubRule() {
        super("^l\\.sub$");
    }

    @Override
    public PatternResult apply(List<AsmLine> lines, int pos, AsmLine matchLine) {
        assert(assertionsDisabled || matchLine.operands.length == 2);

        if ("esp".equals(matchLine.operands[0])) {
            return new PatternResult("~"+matchLine.getText(), "trashflags");
        }

        return null;
    }
}
