/*
 * Rewrites one db-family line into plain steps: a branch on the extracted condition to L1 unless
 * that condition is f, then a word decrement of the counter operand, a bcc to the target given as
 * the second operand, the L1 placeholder label and undefFlags.
 */
package obrilia;

import java.util.List;

public class DbRewriter extends LinePattern {
    final M68kOptimizer context;

    protected DbRewriter(M68kOptimizer context) {
        super("^db.*$");
        this.context = context;
    }

    @Override
    public PatternResult expand(List lines, int atLine, AsmLine line) {
        PatternResult result = new PatternResult();
        String s = this.context.context.getCondition(line);
        if(!"f".equals(s)) {
            assert line.isCondJump();
            result.addReplacements("b" + s + " L1");
        }
        result.addReplacements("subq.w #1," + line.operands[0]);
        String s2 = line.operands[1];
        assert(s2.startsWith("$"));
        result.addReplacements("bcc " + s2);
        result.addReplacements("L1: nop placeholder for db..");
        result.addReplacements("undefFlags");
        return result;
    }
}
