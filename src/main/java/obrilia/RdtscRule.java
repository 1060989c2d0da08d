/*
 * Replaces l.rdtsc with one _ia32_rdtsc macro line that names edx as the high destination and eax
 * as the low one.
 */
package obrilia;

import java.util.List;

public class RdtscRule extends BaseRule {
    static final boolean assertionsDisabled = !Ia32ArrayRules.class.desiredAssertionStatus();

    protected RdtscRule() {
        super("^l\\.rdtsc$");
    }

    /*
     * rdtsc reads the 64 bit time stamp counter into edx:eax
     */

    @Override
    public PatternResult apply(List<AsmLine> lines, int pos, AsmLine matchLine) {
        // The instruction takes no operands, and the matched line serves as the assertion message.
        assert(assertionsDisabled || matchLine.operands.length == 0) : matchLine;

        return new PatternResult("macro high=edx,low=eax,_ia32_rdtsc");
    }
}
