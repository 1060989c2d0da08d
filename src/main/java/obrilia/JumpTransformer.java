/*
 * Applies the jump transformation that the registers table records for a line's address, turning
 * jumps into calls to known functions or into reflect lines. JMP_TO_JSR makes a jump to a known
 * function adjust esp by a pointer size, call the target and return; a conditional jump puts this
 * behind a branch to L1. JMP_AND_FALLTHROUGH_TO_JSR calls either the jump target or the function
 * at the next line, then returns. INSERT_JSR keeps the line and adds a call to the next line's
 * function.
 */
package obrilia;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class JumpTransformer extends BaseRule {
	protected JumpTransformer(Ia32ArrayRules rules, Set<Address> knownFunctions0) {
		super("^.*$");
		this.rules = rules;
		knownFunctions = knownFunctions0;
	}

	private final Set<Address> knownFunctions;
	final Ia32ArrayRules rules;

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		// The pattern matches every opcode, so this per-address lookup is what picks the lines to
		// rewrite; NONE leaves the line unchanged.
		JumpKind kind = rules.registersTable.getTransformation(line.getAddress());
		if (kind == JumpKind.NONE) {
			return null; // nothing to transform
		} else {
			// Every rewrite starts with nop transformed, and skipping such a nop keeps a rewrite
			// from being applied to its own output.
			if (line.isNop() && line.operands.length == 1 && line.operands[0].equals("transformed")) {
				return null;
			}
		}
		PatternResult result;
		if (kind == JumpKind.JMP_TO_JSR || kind == JumpKind.JMP_AND_FALLTHROUGH_TO_JSR) {
			assert line.isBranch() :
			"Have a transformation for a non jump line: " + line + " " + kind;
			Address tf = null;
			// Only the first target is used; an empty target list leaves tf null, which is logged
			// and rejected.
			if (line.getTargetsList().size() > 0) tf = (Address) line.getTargetsList().get(0);
			if (tf == null) {
				Ia32ArrayRules.log4.warn(tf + " is not an address in " + line);
				assert false;
				return null;
			}
			if (!tf.isValid()) {
				return null;
			}
			// A call needs a known function at the target, so any other target stops the run with
			// an exception instead of emitting a call.
			if (!knownFunctions.contains(tf)) {
				Ia32ArrayRules.log4.warn("known functions : " + new TreeSet<Address>(knownFunctions));
				throw new RuntimeException("Requested " + kind + " in " + line +
				                           " but the target " + tf + " is not a known function.");
			}
			result = new PatternResult();
			if (line.isUnconditionalJump()) {
				assert kind == JumpKind.JMP_TO_JSR;
				// The return address is popped before the call, as the m68k rule's popd does, so the
				// callee finds this code's arguments where a jump would leave them.
				result.addReplacements("nop transformed",
				                       "l.add esp,0x" + rules.settings.pointerType().hexSize(),
				                       "l.call " + line.operands[0],
				                       "ret");
			} else if (kind == JumpKind.JMP_TO_JSR) {
				// The condition is kept: when it holds, control goes to L1, which adjusts esp,
				// calls the target and returns; otherwise it skips to L2 and carries on.
				result.addReplacements("nop transformed");
				result.addReplacements(line.opcode + " L1");
				result.addReplacements("jmp L2");
				result.addReplacements("L1: l.add esp,0x" + rules.settings.pointerType().hexSize());
				result.addReplacements("l.call " + line.operands[0]);
				result.addReplacements("ret");
				result.addReplacements("L2: nop jump target for JMP_TO_JSR");
			} else {
				// The fall-through path also becomes a call, so a next line must exist and it must
				// begin a known function.
				assert lineIdx != lines.size() - 1;
				AsmLine nextLine = lines.get(lineIdx + 1);
				Address nextTarget = nextLine.address().offset(0);
				if (knownFunctions.contains(nextTarget)) {
					result.addReplacements("nop transformed");
					result.addReplacements(line.opcode + " L1");
					result.addReplacements("l.call 0x" + nextLine.address().toHex() + "(loc)");
					result.addReplacements("jmp L2");
					// When the condition holds, L1 calls the jump target; otherwise the next
					// line's function is called; both paths then return at L2.
					result.addReplacements("L1: l.call " + line.operands[0]);
					result.addReplacements("L2: ret");
				} else {
					throw new RuntimeException("Requested " + kind + " in " + line +
					" but next line " + nextLine + " (" + nextTarget + ") is not a known function.");
				}
			}
		} else if (kind == JumpKind.JMP_TO_REFLECT) {
			// An indirect jump has no fixed target, so it is left unchanged.
			if (line.isIndirectJump()) {
				return null;
			}
			assert line.isJump() :
			"Have a transformation for a non jump line: " + line + " " + kind;
			Address tf = null;
			if (line.getTargetsList().size() > 0) tf = (Address) line.getTargetsList().get(0);
			assert tf != null : "Problem transforming '" + line + "' using " + kind;
			assert line.isUnconditionalJump() && line.targets().size() > 0;
			// The jump becomes a reflect to its first target, written in hex.
			return new PatternResult("reflect $" + tf.toHex());
		} else if (kind == JumpKind.INSERT_JSR) {
			// keep the line, then call the function starting at the next line and return
			assert !line.isReturn() && lineIdx != lines.size() - 1;
			AsmLine next = lines.get(lineIdx + 1);
			Address nextTarget = next.address().offset(0);
			// As in the fall-through case, the line after this one must begin a known function.
			if (knownFunctions.contains(nextTarget)) {
				result = new PatternResult("nop transformed",
				                           line.text(),
				                           "l.call $" + next.address().toHex() + "(loc)",
				                           "ret");
			} else {
				throw new RuntimeException("Requested " + kind + " in " + line +
				                           " but next line " + next + " (" + nextTarget + ") is not a known function.");
			}
		} else {
			assert false : "Transformation " + kind + " which unable to apply to " + line;
			assert false;
			return null;
		}
		return result;
	}
}
