/*
 * Recognises a copy loop that moves two bytes per pass from ds:[esi] to ds:[edi] until it copies a
 * zero byte, and replaces it with one _strcpy macro call. After an l.mov al,ds:[esi], the text of
 * the next lines is compared with fixed strings. Then both jumps are checked to point at the
 * loop's start and at the line after the loop.
 */
package obrilia;

import java.util.List;

public class StrcpyLoopHandler extends BaseRule {
	protected StrcpyLoopHandler() {super("^l.mov$", 10);}

	@Override
	public PatternResult apply(List<AsmLine> lines, int lineIdx, AsmLine line) {
		if ("al".equals(line.operands[0]) && "ds:[esi]".equals(line.operands[1])) {
			// first check.  If doesn't match, return to other handlers
			AsmLine line1 = lines.get(lineIdx + 1);
			AsmLine line2 = lines.get(lineIdx + 2);
			AsmLine line3 = lines.get(lineIdx + 3);
			AsmLine line4 = lines.get(lineIdx + 4);
			AsmLine line5 = lines.get(lineIdx + 5);
			AsmLine line6 = lines.get(lineIdx + 6);
			AsmLine line7 = lines.get(lineIdx + 7);
			AsmLine line8 = lines.get(lineIdx + 8);
			AsmLine line9 = lines.get(lineIdx + 9);
			AsmLine line10 = lines.get(lineIdx + 10);
			if ("l.mov ds:[edi],al".equals(line1.text()) &&
			    "l.cmp al,0x0".equals(line2.text()) &&
			    "l.mov al,ds:[esi+0x1]".equals(line4.text()) &&
			    "l.add esi,0x2".equals(line5.text()) &&
			    "l.mov ds:[edi+0x1],al".equals(line6.text()) &&
			    "l.add edi,0x2".equals(line7.text()) &&
			    "l.cmp al,0x0".equals(line8.text())) {
				String loc = String.format("0x%x(loc)", line.getAddress().address);
				String loc10 = String.format("0x%x(loc)", line10.getAddress().address);
				// The 9 passed below consumes line1 through line9, and line10, the jz target,
				// stays. After the macro al holds the copied zero, esi and edi are undefined and
				// the flags are trashed.
				if (line3.text().equals("l.jz " + loc10) &&
				    line9.text().equals("l.jnz " + loc)) {
					// second check: the loop's jumps must point at its start and just past its end
					return new PatternResult(9,
					                         "macro _strcpy,src=ds:[esi],dest=ds:[edi]",
					                         "undef esi",
					                         "undef edi",
					                         "mov al,0x0",
					                         "trashflags");
				}
			}
		}
		return null;
	}
}
