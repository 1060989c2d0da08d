/*
 * Rewrites a single scas line into a compare of the accumulator with es:[di] or es:[edi], then
 * steps the destination index by the unit size. The step is held in a temporary register, added
 * when jds does not branch and subtracted on the L1 path.
 */
package obrilia;

import java.util.List;

public class ScasHandler extends BaseRule {
	@SuppressWarnings({"AssertWithSideEffects"})
	protected ScasHandler() {
		super("^.\\.([cdefgs]s:)?scas[bwd]$");
	}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		StringOpLine sc = new StringOpLine(line);
		assert sc.kind == RepeatKind.SINGLE_SCAN;
		// The scanned operand is es:[di], and the destination index steps.
		final String f1 = sc.destIndex();
		String f2 = sc.addr32 ? "etp" : "tp";
		return new PatternResult(sc.sizeSuffix + ".cmp " + sc.accumulator + "," + sc.destOperand(),
		                         "~mov " + f2 + ",0x" + Integer.toHexString(sc.unitSize),
		                         "jds L1",
		                         "~add " + f1 + "," + f2,
		                         "jmp L2",
		                         "L1: nop",
		                         "~sub " + f1 + "," + f2,
		                         "L2: nop");
	}
}
