package obrilia;

import java.util.List;

/**
 * "move.l X,-(a7)" becomes a push; the move's flags come from a tst of the same source first.
 */
public class RuleM extends LinePattern {
    protected RuleM() {
        super("^~?move\\.[bwl]$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        // Sources that mention a7 are never turned into a push.
        if (line.operands.length != 2 || !"-(a7)".equals(line.operands[1]) || line.operands[0].contains("a7")) {
            return null;
        }
        String suffix = sizeSuffix(line);
        // '~' lines need no flags, so the tst is left out.
        if (line.mnemonic.startsWith("~")) {
            return new PatternResult("push." + suffix + " " + line.operands[0]);
        }
        return new PatternResult("tst." + suffix + " " + line.operands[0], "push." + suffix + " " + line.operands[0]);
    }
}
