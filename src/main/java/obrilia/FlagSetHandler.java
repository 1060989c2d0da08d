/*
 * Turns the clear, set and complement flag opcodes into setflag lines: cl forms set the named flag
 * to 0, st forms set it to 1, and cmc inverts c.
 */
package obrilia;

import java.util.List;

public class FlagSetHandler extends BaseRule {
	protected FlagSetHandler() {
		super("^[wl]\\.(cl[cdi]|st[cdi]|cmc)$");
	}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		if (line.opcode.matches("^[wl].cl[cdi]$")) {
			assert line.operands.length == 0;
			// The flag is the opcode's last letter, so w.cld becomes setflag d,0.
			String flag = String.valueOf(line.opcode.charAt(line.opcode.length() - 1));
			return new PatternResult("setflag " + flag + ",0");
		} else if (line.opcode.matches("^[wl].st[cdi]$")) {
			assert line.operands.length == 0;
			String flag = String.valueOf(line.opcode.charAt(line.opcode.length() - 1));
			return new PatternResult("setflag " + flag + ",1");
		} else if (line.opcode.matches("^[wl].cmc$")) {
			assert line.operands.length == 0;
			return new PatternResult("setflag c,!c");
		}
		return null;
	}
}
