package obrilia;

import java.util.List;

/**
 * Turns a single MOVS, plus any directly following MOVS of the same kind, into one block copy.
 */
public class MovsHandler extends BaseRule {
	@SuppressWarnings({"AssertWithSideEffects"})
	protected MovsHandler() {
		super("^.\\.([cdefgs]s:)?movs[bwd]$");
	}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		StringOpLine sc = new StringOpLine(line);
		assert sc.kind == RepeatKind.SINGLE_COPY;
		int byteCount = 0;
		int unitCount = 0;
		// merge consecutive single copies with the same addressing into one block copy
		do {
			byteCount += new StringOpLine(line).unitSize;
			unitCount += 1;
			lineIdx += 1;
			if (lineIdx <= lines.size() - 1) {
				line = lines.get(lineIdx);
			} else {
				break;
			}
		} while (new StringOpLine(line).kind == RepeatKind.SINGLE_COPY
		         && new StringOpLine(line).addr32 == sc.addr32
		         && new StringOpLine(line).segment.equals(sc.segment));
		// The first argument consumes the extra merged lines beyond the current one.
		return new PatternResult(unitCount - 1,
		                         "~lea etp," + sc.segment + ":[esi]",
		                         "~lea eup,es:[edi]",
		                         "~mov.l evp,0x" + Integer.toHexString(byteCount),
		                         "jds L1",
		                         "macro _memcpy,src=etp,dest=eup,n=evp",
		                         "~add esi,evp",
		                         "~add edi,evp",
		                         "jmp L2",
		                         "L1: nop",
		                         "~sub esi,evp",
		                         "~sub edi,evp",
		                         "~sub etp,evp",
		                         "~sub eup,evp",
		                         "macro _memcpy,src=etp,dest=eup,n=evp",
		                         "L2: nop");
	}
}
