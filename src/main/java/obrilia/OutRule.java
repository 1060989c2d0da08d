/*
 * Picks the macro size from the value register rather than the mnemonic prefix: al gives B, ax
 * gives W and eax gives L, and any other register throws.
 */
package obrilia;

import java.util.List;

// Turns an out instruction into a port output macro
public class OutRule extends BaseRule {
    static final boolean assertionsDisabled = !Ia32ArrayRules.class.desiredAssertionStatus();

    protected OutRule() {
        super("^[lw]\\.out$");
    }

    @Override
    public PatternResult apply(List<AsmLine> lines, int pos, AsmLine matchLine) {
        assert(assertionsDisabled || matchLine.operands.length == 2);

        String port = matchLine.operands[0];
        String value = matchLine.operands[1];

        String opSize;
        if ("al".equals(value)) {
            opSize = "B";
        }
        else if ("ax".equals(value)) {
            opSize = "W";
        }
        else if ("eax".equals(value)) {
            opSize = "L";
        }
        else {
            throw new RuntimeException();
        }

        // Example: w.out dx,ax yields macro _ia32_outW,value=ax,port=dx.
        return new PatternResult("macro _ia32_out"+opSize+",value="+value+",port="+port);
    }
}
