/*
 * Rewrites l.loop, l.loope and l.loopne into an explicit ecx decrement and conditional jumps
 * between saveflags and restoreflags. Every path passes a restoreflags, whether it jumps to the
 * target or falls out at L1.
 */
package obrilia;

import java.util.List;

public class LoopRule extends BaseRule {
    static final boolean assertionsDisabled = !Ia32ArrayRules.class.desiredAssertionStatus();

    protected LoopRule() {
        super("^l\\.(loop|loope|loopne)$");
    }

    /*
     * Expands the loop variants into a decrement of ecx and conditional jumps,
     * keeping the flags intact.
     */

    @Override
    public PatternResult apply(List<AsmLine> lines, int pos, AsmLine matchLine) {
        assert(assertionsDisabled || matchLine.operands.length == 1);

        if ("l.loop".equals(matchLine.mnemonic)) {

            return new PatternResult(
                    "saveflags",
                    "l.dec ecx",
                    "jz L1",
                    "restoreflags",
                    "jmp "+matchLine.operands[0],
                    "L1: restoreflags"
                    );
        }

        // The jnz to L2 tests the zero flag as it stood on entry, before any decrement. With zero
        // clear the loop must end, but ecx still has to drop by one, which the L2 line does before
        // falling into L1.
        if ("l.loope".equals(matchLine.mnemonic)) {

            return new PatternResult(
                    "saveflags",
                    "jnz L2",
                    "l.dec ecx",
                    "jz L1",
                    "restoreflags",
                    "jmp "+matchLine.operands[0],
                    "L2: ~l.dec ecx",
                    "L1: restoreflags"
                    );
        }

        // This mirrors loope with jz, so the loop ends early when zero was set on entry.
        if ("l.loopne".equals(matchLine.mnemonic)) {

            return new PatternResult(
                    "saveflags",
                    "jz L2",
                    "l.dec ecx",
                    "jz L1",
                    "restoreflags",
                    "jmp "+matchLine.operands[0],
                    "L2: ~l.dec ecx",
                    "L1: restoreflags"
                    );
        }

        throw new RuntimeException("Unknown loop case: "+matchLine);
    }
}
