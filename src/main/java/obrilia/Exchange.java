/*
 * Expands xchg into three moves through a temporary, first dest into the temporary, then src into
 * dest, then the temporary into src. The width is chosen per operand pair, and the lock prefix is
 * accepted but produces the same moves.
 */
package obrilia;

import java.util.List;

/**
 * swaps the contents of two operands
 */
public class Exchange extends BaseRule {
    final Ia32ArrayRules program;

    protected Exchange(Ia32ArrayRules program) {
        super("^[lw]\\.(lock )?xchg$");
        this.program = program;
    }

    @Override
    public PatternResult expand(List allLines, int index, AsmLine line) {
        assert line.args.length == 2;
        String dest = line.args[0];
        String src = line.args[1];
        // A byte operand on either side forces a byte swap through tl.
        if (program.settings.isByteOperand(dest) || program.settings.isByteOperand(src)) {
            return new PatternResult("~b.mov tl," + dest,
                    "~b.mov " + dest + "," + src,
                    "~b.mov " + src + "," + "tl");
        } else if (dest.length() == 3 || src.length() == 3) {
            return new PatternResult("~l.mov etp," + dest,
                    "~l.mov " + dest + "," + src,
                    "~l.mov " + src + "," + "etp");
        } else {
            return new PatternResult("~w.mov tp," + dest,
                    "~w.mov " + dest + "," + src,
                    "~w.mov " + src + "," + "tp");
        }
    }

}
