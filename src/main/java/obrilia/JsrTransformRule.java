/*
 * Rewrites lines that the owner's registersTable marks with a JumpKind. A jump to a known function
 * becomes a call followed by a return, an unconditional jump can become a single reflect line, and
 * a line can be followed by a call to the function at the next line. A line with no
 * transformation, or one already carrying the "nop transformed" marker, yields null and stays as
 * it is.
 */
package obrilia;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class JsrTransformRule extends LinePattern {

    final M68kOptimizer owner;

    /**
     * Takes the assertion setting of M68kOptimizer rather than this class, so each guarded check
     * runs only when that class has assertions enabled.
     */
    static final boolean $assertionsDisabled$ = !M68kOptimizer.class.desiredAssertionStatus();
	private final Set knownFunctions;

    protected JsrTransformRule(M68kOptimizer program, Set functionKeys) {
        super("^.*$");
        this.owner = program;
        this.knownFunctions = functionKeys;
    }

    @Override
    public PatternResult apply(List importer, int currentIndex, AsmLine asm) {
        JumpKind kind = owner.registersTable.getTransformation(asm.getAddress());
        if (kind == JumpKind.NONE) {
            return null;
        }
        // else
        if (asm.isNop() && asm.operands.length == 1 && asm.operands[0].equals("transformed")) {
            // The JMP_TO_JSR and INSERT_JSR rewrites both begin with "nop transformed", so a line
            // holding that marker is skipped rather than expanded a second time.
            return null;
        }
        if (kind == JumpKind.JMP_TO_JSR) {
            if (!$assertionsDisabled$ && !asm.isBranch()) {
                throw new AssertionError("Have a transformation for a non jump line: " + asm + " " + kind);
            }
            Address target = null;
            if (asm.addresses().size() > 0) {
                target = (Address) asm.addresses().get(0);
            }
            // With assertions off, a jump that has no address operand is logged and left
            // unchanged.
            if (target == null) {
                M68kOptimizer.logger.warn(target + " is not an address in " + asm);
                if (!$assertionsDisabled$) {
                    throw new AssertionError();
                }
                return null;
            }
            // else
            if (!target.isDefault()) {
                // A non-default target is left alone. A default target must be in knownFunctions,
                // or the whole run stops with a RuntimeException.
                return null;
            } else if (!knownFunctions.contains(target)) {
                M68kOptimizer.logger.warn("known functions : " + new TreeSet(knownFunctions));
                throw new RuntimeException("Requested " + kind + " in " + asm + " but the target " + target + " is not a known function.");

            } else {
                PatternResult result = new PatternResult();
                // An unconditional jump is replaced in place by pop, call and return.
                if (asm.isUnconditionalJump()) {
                    result.addReplacements("nop transformed", "popd #$4", "jsr " + asm.operands[0], "rts");
                } else {
                    // A conditional jump keeps its opcode but branches to L1, so only the taken
                    // path makes the call; the other path goes on at L2.
                    result.addReplacements("nop transformed");
                    result.addReplacements(asm.mnemonic + " L1");
                    result.addReplacements("bra L2");
                    result.addReplacements("L1: popd #$4");
                    result.addReplacements("jsr " + asm.operands[0]);
                    result.addReplacements("rts");
                    result.addReplacements("L2: nop jump target for JMP_TO_JSR");
                }
                return result;
            }
        } else if (kind == JumpKind.JMP_TO_REFLECT) {
            if (asm.isNop()) {
                return null;
            }
            // else
            if (!$assertionsDisabled$ && !asm.isBranch()) {
                throw new AssertionError("Have a transformation for a non jump line: " + asm + " " + kind);
            }
            Address target = null;
            if (asm.addresses().size() > 0) {
                target = (Address) asm.addresses().get(0);
            }
            if (!$assertionsDisabled$ && target == null) {
                throw new AssertionError("Problem transforming '" + asm + "' using " + kind);
            }
            if (!$assertionsDisabled$ && !(asm.isUnconditionalJump() && asm.addresses().size() > 0)) {
                throw new AssertionError();
            }
            // The whole jump becomes one reflect line that names the target in hex, so the first
            // address operand has to exist.
            PatternResult result = new PatternResult(new String[]{"reflect $" + target.getHexAddress()});
            return result;

        } else if (kind == JumpKind.INSERT_JSR) {
            // Follow the line with a call to the next line's function and return
            if (!$assertionsDisabled$ && (asm.isBlockEnd() || currentIndex == importer.size() - 1)) {
                throw new AssertionError();
            }

            // The next line's address is the call target. For a next line at a known function F,
            // the output is the nop marker, this line unchanged, "jsr $F(loc)", then rts.
            AsmLine nextLine = (AsmLine) importer.get(currentIndex + 1);
            Address target = nextLine.getAddress();
            if (!knownFunctions.contains(target)) {
                throw new RuntimeException("Requested " + kind + " in " + asm + " but next line " + nextLine + " (" + target + ") is not a known function.");
            }

            PatternResult result = new PatternResult(new String[]{"nop transformed", asm.format(), "jsr $" + nextLine.getAddress().getHexAddress() + "(loc)", "rts"});
            return result;
        }

        // else
        {
            // Any other kind fails when assertions are on. With assertions off, the method falls
            // through and returns null.
            if (!$assertionsDisabled$) {
                throw new AssertionError("Transformation " + kind + " which unable to apply to " + asm);
            }
            if (!$assertionsDisabled$) {
                throw new AssertionError();
            }
        }
        return null;
    }
}
