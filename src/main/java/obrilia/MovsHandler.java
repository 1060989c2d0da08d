/*
 * Merges a run of single movs lines into one block copy done through the _memcpy macro. The loop
 * adds up the bytes of consecutive single copies that have the first line's address width and
 * segment. The result then loads the source and destination addresses into temporaries, copies the
 * total and moves both index registers by it.
 */
package obrilia;

import java.util.List;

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
			// Each merged line adds its own unit size, so movsw followed by two movsb gives
			// byteCount 4 and unitCount 3.
			byteCount += new StringOpLine(line).unitSize;
			unitCount += 1;
			lineIdx += 1;
			// At the end of the list the loop stops, and the lines counted so far are used.
			if (lineIdx <= lines.size() - 1) {
				line = lines.get(lineIdx);
			} else {
				break;
			}
		} while (new StringOpLine(line).kind == RepeatKind.SINGLE_COPY
		         && new StringOpLine(line).addr32 == sc.addr32
		         && new StringOpLine(line).segment.equals(sc.segment));
		// The first argument consumes the extra merged lines beyond the current one. The pointers
		// and steps have the line's address width.
		String src = sc.addr32 ? "etp" : "tp", dest = sc.addr32 ? "eup" : "up";
		// For three movsd lines this text is 0xc, and the 2 passed below consumes the two lines
		// after the current one.
		String bytes = "0x" + Integer.toHexString(byteCount);
		// On the L1 path both indices and both temporaries are lowered by the byte total before
		// the copy; otherwise the copy runs from the loaded addresses and the indices are raised
		// afterwards.
		return new PatternResult(unitCount - 1,
		                         "~lea " + src + "," + sc.sourceOperand(),
		                         "~lea " + dest + "," + sc.destOperand(),
		                         "~mov.l evp," + bytes,
		                         "jds L1",
		                         "macro _memcpy,src=" + src + ",dest=" + dest + ",n=evp",
		                         "~add " + sc.sourceIndex() + "," + bytes,
		                         "~add " + sc.destIndex() + "," + bytes,
		                         "jmp L2",
		                         "L1: nop",
		                         "~sub " + sc.sourceIndex() + "," + bytes,
		                         "~sub " + sc.destIndex() + "," + bytes,
		                         "~sub " + src + "," + bytes,
		                         "~sub " + dest + "," + bytes,
		                         "macro _memcpy,src=" + src + ",dest=" + dest + ",n=evp",
		                         "L2: nop");
	}
}
