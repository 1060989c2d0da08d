/*
 * Expands exg.l into three ~move.l lines that swap the two operands through the temporary t0, so
 * each operand ends up holding the other's old value.
 */
package obrilia;

import java.util.List;

public class ExgRewriter extends LinePattern {
    protected ExgRewriter() {
        super("^exg\\.l$");
    }

    @Override
    public PatternResult expand(List lines, int atLine, AsmLine line) {
        assert(line.operands.length==2);
        String[] replacements = new String[]{
                "~move.l " + line.operands[0] + ",t0",
                "~move.l " + line.operands[1] + ',' + line.operands[0],
                "~move.l t0," + line.operands[1]
        };
        return new PatternResult(replacements);
    }
}
