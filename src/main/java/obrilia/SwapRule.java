package obrilia;

import java.util.List;

/**
 * xadd: the destination gets the sum with the flags of the add, the source gets the old
 * destination, which is kept in the temporary of the operand size (tl, tp or etp).
 */
public class SwapRule extends BaseRule {
    final Ia32ArrayRules rules;

    protected SwapRule(Ia32ArrayRules rules) {
        super("^[bwl]\\.(lock )?xadd$");
        this.rules = rules;
    }

    @Override
    public PatternResult apply(List lines, int index, AsmLine line) {
        assert line.operands.length == 2 : line;
        String dest = line.operands[0];
        String src = line.operands[1];
        // The mnemonic begins with its size prefix, such as "b." in "b.lock xadd"; it picks the
        // temporary.
        String size = line.mnemonic.substring(0, 2);
        String temp;
        if (size.equals("b.")) {
            temp = "tl";
        } else if (size.equals("w.")) {
            temp = "tp";
        } else {
            // Only "l." reaches here, since the pattern admits only b, w or l.
            temp = "etp";
        }
        // The old destination is saved before the add overwrites it, then moved into the source.
        return new PatternResult("~" + size + "mov " + temp + "," + dest,
                size + "add " + dest + "," + src,
                "~" + size + "mov " + src + "," + temp);
    }
}
