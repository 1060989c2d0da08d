/*
 * Rewrites a single lods or stos line into a move between the accumulator and the string operand,
 * then steps the index register that was used by one unit. lods loads from the segment source at
 * si or esi and steps the source index; stos stores to es:[di] or es:[edi] and steps the
 * destination index.
 */
package obrilia;

import java.util.List;

public class LodsHandler extends BaseRule {
	@SuppressWarnings({"AssertWithSideEffects"})
	protected LodsHandler() {
		super("^.\\.([cdefgs]s:)?(lods|stos)[bwd]$");
	}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		StringOpLine sc = new StringOpLine(line);
		assert sc.kind == RepeatKind.SINGLE_FILL || sc.kind == RepeatKind.SINGLE_LOAD;
		PatternResult result = new PatternResult();
		String addrReg;
		if (line.opcode.contains("lods")) {
			// lods
			result.addReplacements("~" + sc.sizeSuffix + ".mov " + sc.accumulator + "," + sc.sourceOperand());
			addrReg = sc.sourceIndex();
		} else {
			// stos
			result.addReplacements("~" + sc.sizeSuffix + ".mov " +
			                       sc.destOperand() + "," + sc.accumulator);
			addrReg = sc.destIndex();
		}
		result.addReplacements("jds L1");
		// The unit size is appended in decimal after 0x; for units of 1, 2 or 4 this text is the
		// same as hex.
		result.addReplacements("~l.add " + addrReg + ",0x" + sc.unitSize);
		result.addReplacements("jmp L2");
		result.addReplacements("L1: nop");
		result.addReplacements("~l.sub " + addrReg + ",0x" + sc.unitSize);
		result.addReplacements("L2: nop");
		return result;
	}
}
