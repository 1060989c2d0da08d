package obrilia;

import java.util.List;

/**
 * Stack pointer arithmetic by a constant becomes a stack adjustment: raising a7 ("addq.l #$8,a7",
 * "adda.l", "lea $8(a7),a7") is popd, lowering it ("subq", "suba", "lea $-8(a7),a7") is rlvs.
 * None of these change the flags.
 */
public class RuleJ extends LinePattern {
    final M68kOptimizer owner;

    protected RuleJ(M68kOptimizer owner) {
        super("^((addq|adda|subq|suba)\\.[wl]|lea)$");
        this.owner = owner;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        if (line.operands.length != 2 || !"a7".equals(line.operands[1])) {
            return null;
        }
        long delta;
        if ("lea".equals(line.mnemonic)) {
            // Only a displaced a7 such as "$8(a7)" matches; a bare "(a7)" returns null.
            if (!line.operands[0].endsWith("(a7)") || line.operands[0].startsWith("(")) {
                return null;
            }
            delta = owner.parseOperand(line.operands[0]).offset;
        } else {
            if (!line.operands[0].startsWith("#")) {
                return null;
            }
            delta = immediate(line.operands[0]);
            // sub lowers a7: "subq.l #$8,a7" gives a delta of -8 and so "rlvs #$8".
            if (line.mnemonic.startsWith("sub")) {
                delta = -delta;
            }
        }
        // A zero change counts as raising: "lea $0(a7),a7" gives "popd #$0".
        if (delta >= 0) {
            return new PatternResult("popd #$" + Long.toHexString(delta));
        }
        return new PatternResult("rlvs #$" + Long.toHexString(-delta));
    }
}
