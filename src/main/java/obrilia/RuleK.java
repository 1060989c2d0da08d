package obrilia;

import java.util.List;

/**
 * "link.w a6,#$fffffff8" saves a6 below the return address, makes it the frame pointer and
 * reserves the locals. The whole frame is one rlvs first (MoveRlvsPass hoists rlvs and only shifts
 * "$n(a7)" operands of earlier lines), then a6 is stored and pointed at from the new a7.
 */
public class RuleK extends LinePattern {
    protected RuleK() {
        super("^link(\\.[wl])?$");
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        assert line.operands.length == 2 : line;
        String register = line.operands[0];
        // The frame size covers the locals plus 4 bytes for the saved register: #$fffffff8 (-8)
        // gives 12.
        long frame = 4 - immediate(line.operands[1]);
        if (frame <= 0) {
            // A positive displacement frees stack instead of reserving it.
            return new PatternResult("push.l " + register, "lea $0(a7)," + register, "popd #$" + Long.toHexString(-frame + 4));
        }
        // The saved register sits at the top of the block, just below the return address: a frame
        // of 12 saves at $8(a7).
        String saved = "$" + Long.toHexString(frame - 4) + "(a7)";
        return new PatternResult("rlvs #$" + Long.toHexString(frame), "~move.l " + register + "," + saved, "lea " + saved + "," + register);
    }
}
