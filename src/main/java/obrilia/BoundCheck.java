/*
 * Expands bound into a load of the bounds pair followed by a macro that checks the index against
 * it. The bounds operand must be a ds: memory reference.
 */
package obrilia;

import java.util.List;

/**
 * BOUND oprd1 oprd2
 * Check if array index is within bounds.
 */
public class BoundCheck extends BaseRule {

    protected BoundCheck() {
        super("^[lw]\\.bound$");
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        assert line.operands.length == 2 : line;
        String index_ = line.operands[0];
        String bounds = line.operands[1];
        assert bounds.startsWith("ds:");

        // Word operands use tp, up and vp, and long operands use etp, eup and evp. The upper bound
        // is read 2 or 4 bytes after the lower one, matching the element width.
        boolean isWord = "w.bound".equals(line.mnemonic);
        String wl = isWord ? "" : "e";
        String WL = isWord ? "W" : "L";
        return new PatternResult("~l.lea "+wl+"tp," + bounds,
                "~l.mov " + wl + "up,ds:[" + wl + "tp]",
                "~l.mov " + wl + "vp,ds:[" + wl + "tp+" + (isWord ? "0x2" : "0x4") + "]",
                "macro _ia32_checkBounds" + WL + ",value=" + index_ + ",lower=" + wl + "up,upper=" + wl + "vp");
    }

}
