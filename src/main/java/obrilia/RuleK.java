package obrilia;

import java.util.List;

/**
 * "link.w a6,#$fffffff8" saves a6, makes it the frame pointer and reserves the locals:
 * push a6, a6 = a7, then rlvs by the frame size.
 */
public class RuleK extends LinePattern {
    protected RuleK() {
        super("^link(\\.[wl])?$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        assert line.operands.length == 2 : line;
        String register = line.operands[0];
        long size = -immediate(line.operands[1]);
        PatternResult result = new PatternResult("push.l " + register, "~movea.l a7," + register);
        if (size > 0) {
            result.addReplacements("rlvs #$" + Long.toHexString(size));
        } else if (size < 0) {
            result.addReplacements("popd #$" + Long.toHexString(-size));
        }
        return result;
    }
}
