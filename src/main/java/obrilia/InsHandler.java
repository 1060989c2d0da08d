/*
 * Rewrites a single ins line. A macro reads one unit from port dx into a temporary register, which
 * is then stored at es:[di] or es:[edi]. The destination index then moves by the unit size, added
 * when jds does not branch and subtracted on the L1 path.
 */
package obrilia;

import java.util.List;

public class InsHandler extends BaseRule {
	@SuppressWarnings({"AssertWithSideEffects"})
	protected InsHandler() {
		super("^.\\.([cdefgs]s:)?ins[bwd]$");
	}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		StringOpLine sc = new StringOpLine(line);
		assert sc.kind == RepeatKind.SINGLE_IN;
		final String f1 = sc.destIndex();
		String f2 = sc.addr32 ? "etp" : "tp";
		// The temporary is ul, up or eup for 1, 2 or 4 byte units.
		String uniReg = sc.unitRegister();
		return new PatternResult("macro result=" + uniReg + ",_ia32_in" + sc.sizeLetter + ",port=dx",
		                         "~mov " + sc.destOperand() + "," + uniReg,
		                         "~mov " + f2 + ",0x" + Integer.toHexString(sc.unitSize),
		                         "jds L1",
		                         "~add " + f1 + "," + f2,
		                         "jmp L2",
		                         "L1: nop",
		                         "~sub " + f1 + "," + f2,
		                         "L2: nop");
	}
}
