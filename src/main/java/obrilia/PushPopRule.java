/*
 * Matches any size-prefixed push or pop with one operand, but rewrites only the l. and w. forms,
 * routing the value through etp or tp. Other prefixes return null, as do registers that the owning
 * rewriter's settings mark as reserved.
 */
package obrilia;

import java.util.List;

/* Splits a push or pop of an operand into a mov through a
 * temporary register and a push or pop of that temporary.
 */

public class PushPopRule extends BaseRule {
    static final boolean assertionsDisabled = !Ia32ArrayRules.class.desiredAssertionStatus();

    final Ia32ArrayRules rewriter;

    protected PushPopRule(Ia32ArrayRules rewriter) {
        super("^.\\.(push|pop)$");
        this.rewriter = rewriter;
    }

    @Override
    public PatternResult apply(List<AsmLine> lines, int pos, AsmLine matchLine) {
        assert(assertionsDisabled || matchLine.operands.length == 1);

        // Ignore some reader's special registers
        if (rewriter.settings.isReservedRegister(matchLine.operands[0])) {
            return null;
        }

        // For a push the copy into the temporary must come before the push: l.push ebx becomes
        // ~l.mov etp,ebx and then l.push etp.
        if ("l.push".equals(matchLine.mnemonic)) {
            PatternResult result = new PatternResult();
            result.addReplacements("~l.mov etp,"+matchLine.operands[0]);
            result.addReplacements("l.push etp");
            return result;
        }

        if ("w.push".equals(matchLine.mnemonic)) {
            PatternResult result = new PatternResult();
            result.addReplacements("~w.mov tp,"+matchLine.operands[0]);
            result.addReplacements("w.push tp");
            return result;
        }

        // For a pop the order is reversed: the value is popped into the temporary first and only
        // then moved to the operand.
        if ("l.pop".equals(matchLine.mnemonic)) {
            PatternResult result = new PatternResult();
            result.addReplacements("l.pop etp");
            result.addReplacements("~l.mov "+matchLine.operands[0]+",etp");
            return result;
        }

        if ("w.pop".equals(matchLine.mnemonic)) {
            PatternResult result = new PatternResult();
            result.addReplacements("w.pop tp");
            result.addReplacements("~w.mov "+matchLine.operands[0]+",tp");
            return result;
        }

        return null;
    }
}
