/*
 * Rewrites a single cmps line into a compare of the source operand with es:[di] or es:[edi],
 * followed by a step of both index registers. The unit size is loaded into a temporary register,
 * which is added to both indices when jds does not branch and subtracted from both on the L1 path.
 */
package obrilia;

import java.util.List;

public class CmpsHandler extends BaseRule {
	@SuppressWarnings({"AssertWithSideEffects"})
	protected CmpsHandler() {
		super("^.\\.([cdefgs]s:)?cmps[bwd]$");
	}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		StringOpLine sc = new StringOpLine(line);
		assert sc.kind == RepeatKind.SINGLE_CMP;
		final String f1 = sc.sourceIndex(), f2 = sc.destIndex();
		// The temporary's width follows the address size: etp for addr32 lines, tp for addr16
		// ones.
		String tempReg = sc.addr32 ? "etp" : "tp";
		return new PatternResult(sc.sizeSuffix + ".cmp " + sc.sourceOperand() + "," + sc.destOperand(),
		                         "~mov " + tempReg + ",0x" + Integer.toHexString(sc.unitSize),
		                         "jds L1",
		                         "~add " + f1 + "," + tempReg,
		                         "~add " + f2 + "," + tempReg,
		                         "jmp L2",
		                         "L1: nop",
		                         "~sub " + f1 + "," + tempReg,
		                         "~sub " + f2 + "," + tempReg,
		                         "L2: nop");
	}
}
