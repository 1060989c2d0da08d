/*
 * Expands rotate-through-extend lines (mnemonics starting with rox) that rotate by more than one
 * into single-bit rotates. An immediate count is unrolled into copies, and a count held in a
 * register becomes a counted loop.
 */
package obrilia;

import java.util.List;

public class ShiftRepeatRule extends LinePattern {

    static final boolean $assertionsDisabled$ = !M68kOptimizer.class.desiredAssertionStatus();

    protected ShiftRepeatRule() {
        super("^rox.*$");
    }

    @Override
    public PatternResult apply(List importer, int currentIndex, AsmLine asm) {
        if (!$assertionsDisabled$ && asm.operands.length != 2) {
            throw new AssertionError();
        }
        // A count of exactly one is already in final form.
        if ("#$1".equals(asm.operands[0])) {
            return null;
        }
        // else
        if (asm.operands[0].startsWith("#")) {
            if (!$assertionsDisabled$ && !asm.operands[0].startsWith("#$")) {
                throw new AssertionError();
            }
            {
                // The count is read as hex after "#$", so "#$3" gives three copies of the same
                // rotate, each with "#$1".
                int shifts = Integer.parseInt(asm.operands[0].substring(2), 16);
                if (!$assertionsDisabled$ && (shifts <= 0 || shifts >= 32)) {
                    throw new AssertionError();
                }
                PatternResult result = new PatternResult();
                for (int i = 0; i < shifts; i++) {
                    result.addReplacements(asm.mnemonic + " #$1," + asm.operands[1]);
                }

                return result;
            }
        } else {
            // shift count held in a register: loop one shift at a time
            if (!$assertionsDisabled$ && !asm.mnemonic.endsWith(".l")) {
                throw new AssertionError();
            }
            PatternResult result = new PatternResult();

            // Flags are saved around the counter arithmetic and restored just before each rotate,
            // so the sub and tst cannot change the flags between rotates. For a count of 2, t0
            // goes 1, 0, then -1, giving two rotates before the exit at L2.
            result.addReplacements("saveflags");
            result.addReplacements("move.l " + asm.operands[0] + ",t0");

            result.addReplacements("L1: sub.l #$1,t0");
            result.addReplacements("tst.l t0");
            result.addReplacements("bmi L2");
            result.addReplacements("restoreflags");
            result.addReplacements(asm.mnemonic + " #$1," + asm.operands[1]);
            result.addReplacements("saveflags");
            result.addReplacements("bra L1");
            result.addReplacements("L2: restoreflags");

            return result;
        }
    }
}
