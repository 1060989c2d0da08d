/*
 * Rewrites a single outs line. One unit is read from the segment source at si or esi into a
 * temporary register and passed to a macro with port dx. The source index then moves by the unit
 * size, added when jds does not branch and subtracted on the L1 path.
 */
package obrilia;

import java.util.List;

public class OutsHandler extends BaseRule {
	@SuppressWarnings({"AssertWithSideEffects"})
	protected OutsHandler() {
		super("^.\\.([cdefgs]s:)?outs[bwd]$");
	}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		StringOpLine sc = new StringOpLine(line);
		assert sc.kind == RepeatKind.SINGLE_OUT;
		final String f1 = sc.sourceIndex();
		String f2 = sc.addr32 ? "etp" : "tp";
		String uniReg = sc.unitRegister();
		return new PatternResult("~mov " + uniReg + "," + sc.sourceOperand(),
		                         "macro _ia32_out" + sc.sizeLetter + ",value=" + uniReg + ",port=dx",
		                         "~mov " + f2 + ",0x" + Integer.toHexString(sc.unitSize),
		                         "jds L1",
		                         "~add " + f1 + "," + f2,
		                         "jmp L2",
		                         "L1: nop",
		                         "~sub " + f1 + "," + f2,
		                         "L2: nop");
	}
}
