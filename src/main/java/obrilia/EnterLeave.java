/*
 * Expands enter and leave into their equivalent push, mov, sub and pop sequences on the frame and
 * stack pointers. The w. prefix selects bp and sp; any other prefix selects ebp and esp. Both
 * forms assert that the settings mode is OperandSize.Long.
 */
package obrilia;

import java.util.List;

/**
 * performs setup and cleanup tasks for a procedure call
 */
public class EnterLeave extends BaseRule {
    final Ia32ArrayRules program;

    protected EnterLeave(Ia32ArrayRules program) {
        super("^[wl]\\.(enter|leave)$");
        this.program = program;
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        String bp;
        String sp;
        String wl;
        if (line.mnemonic.startsWith("w.")) {
            bp = "bp";
            sp = "sp";
            wl = "w";
        } else {
            bp = "ebp";
            sp = "esp";
            wl = "l";
        }
        if (line.mnemonic.endsWith(".enter")) {
            assert line.args.length == 2;
            // Only a nesting level of exactly 0x0 is expanded; any other level returns null and
            // produces no replacement.
            if (!"0x0".equals(line.args[1])) {
                return null;
            }
            assert program.settings.getMode() == OperandSize.Long;
            // The frame pointer is saved, the new frame starts at the current stack pointer, and
            // then the first operand (the frame size) is reserved below it.
            return new PatternResult(
                    "~" + wl + ".push " + bp,
                    "~" + wl + ".mov " + bp + "," + sp,
                    "~" + wl + ".sub " + sp + "," + line.args[0]);
        }
        if (line.mnemonic.endsWith(".leave")) {
            assert line.args.length == 0;
            assert program.settings.getMode() == OperandSize.Long;
            // Undoes enter: the stack pointer is reset to the frame base, then the saved frame
            // pointer is popped.
            return new PatternResult(
                    "~" + wl + ".mov " + sp + "," + bp,
                    "~" + wl + ".pop " + bp);
        }
        throw new RuntimeException(String.valueOf(line));
    }

}
