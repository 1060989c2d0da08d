/*
 * Turns sahf into a macro that splits ah into the sign, zero, auxiliary, parity and carry flags.
 */
package obrilia;

import java.util.List;

public class SahfHandler extends BaseRule {
	protected SahfHandler() {
		super("^l\\.sahf$");
	}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		return new PatternResult("macro s=eflags_sf,z=eflags_zf,a=eflags_af,p=eflags_pf,c=eflags_cf" +
		                         ",_ia32_separateFlagsB,value=ah");
	}
}
