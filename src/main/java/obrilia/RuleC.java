package obrilia;

import java.util.List;

/**
 * A call through a negative offset of a6, "jsr $-1c(a6)", is a library call: it becomes
 * "libcall a6,lvo_1c", named after the offset.
 */
public class RuleC extends LinePattern {
    final M68kOptimizer owner;

    protected RuleC(M68kOptimizer owner) {
        super("^jsr$");
        this.owner = owner;
    }

    @Override
    protected PatternResult apply(List<AsmLine> lines, int i, AsmLine line) {
        // Only negative offsets from a6 match; "$1c(a6)" stays a plain jsr.
        if (line.operands.length != 1 || !line.operands[0].startsWith("$-") || !line.operands[0].endsWith("(a6)")) {
            return null;
        }
        ParsedOperand operand = owner.parseOperand(line.operands[0]);
        // The offset is negative, so negating it gives the name: $-1c(a6) gives lvo_1c.
        return new PatternResult("libcall " + operand.base + ",lvo_" + Integer.toHexString(-operand.offset));
    }
}
