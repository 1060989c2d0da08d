package obrilia;

import java.util.List;

/**
 * Handles the clear, set and complement flag instructions, which take no operands.
 */
public class FlagSetHandler extends BaseRule {
	protected FlagSetHandler() {
		super("^[wl]\\.(cl[cdi]|st[cdi]|cmc)$");
	}

	@Override
	public PatternResult matchAt(List<AsmLine> lines, int lineIdx, AsmLine line) {
		if (line.mnemonic.matches("^[wl].cl[cdi]$")) {
			assert line.operands.length == 0;
			// The last opcode letter names the flag, so "l.clc" clears c and "l.std" sets d.
			String flag = String.valueOf(line.mnemonic.charAt(line.mnemonic.length() - 1));
			return new PatternResult("setflag " + flag + ",0");
		} else if (line.mnemonic.matches("^[wl].st[cdi]$")) {
			assert line.operands.length == 0;
			String flag = String.valueOf(line.mnemonic.charAt(line.mnemonic.length() - 1));
			return new PatternResult("setflag " + flag + ",1");
		} else if (line.mnemonic.matches("^[wl].cmc$")) {
			assert line.operands.length == 0;
			return new PatternResult("setflag c,!c");
		}
		// Unreachable while the constructor pattern and these three checks stay in step.
		return null;
	}
}
