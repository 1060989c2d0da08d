/*
 * Maps the four cbw and cwd forms to sign extension: cbw becomes a movsx inside the accumulator,
 * and cwd becomes a macro that fills dx or edx with the sign bit of ax or eax.
 */
package obrilia;

import java.util.List;

public class SignExtendHandler extends BaseRule {
	protected SignExtendHandler() {
		super("^[lw]\\.(cbw|cwd)$");
	}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		assert line.operands.length == 0;
		if ("w.cbw".equals(line.opcode)) {
			return new PatternResult("~w.movsx.b ax,al");
		} else if ("l.cbw".equals(line.opcode)) {
			return new PatternResult("~l.movsx eax,ax");
		} else if ("w.cwd".equals(line.opcode)) {
			return new PatternResult("macro result=dx,_ia32_repeatSignBitW,value=ax");
		} else if ("l.cwd".equals(line.opcode)) {
			return new PatternResult("macro result=edx,_ia32_repeatSignBitL,value=eax");
		} else throw new RuntimeException();
	}
}
