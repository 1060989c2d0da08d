package obrilia;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.annotation.WillClose;

/**
 * Reads, writes and checks lines in normalized format.
 */
public class LineUtils {
    private LineUtils() {
    }

    public static void printContext(List lines, int pos) {
        // Prints up to eleven lines, five before and five after pos, skipping indices outside the
        // list.
        for (int i = -5; i <= 5; i++) {
            final int c = pos + i;
            if (c >= 0 && c < lines.size()) {
                System.err.printf("%2d: %s\n", i, lines.get(c));
            }
        }
    }

    /**
     * Lines are written via toString, which includes the address and block index, so readLines can
     * parse them back. The stream is closed even if writing fails.
     */
    public static void writeLines(List lines, @WillClose OutputStream sourceOs) {
        final StringBuilder sb = new StringBuilder(lines.size() * 40);
        for (Iterator iter = lines.iterator(); iter.hasNext();) {
            AsmLine line = (AsmLine) iter.next();
            sb.append(line.toString()).append("\n");
        }
        try {
            FileUtils.writeUtf8(sb.toString(), sourceOs);
        } finally {
            FileUtils.closeQuietly(sourceOs);
        }
    }

    public static List readLines(@WillClose InputStream sourceIs) {
        return FileUtils.readLinesMapped(sourceIs, new AsmLineParser());
    }

    /**
     * Checks for gaps. Only call when blocks and instruction addresses are bound.
     */
    public static void checkGaps(List lines, Context sourceInfo, boolean requireSameSection) {
        // The last line is never checked itself; it only serves as a successor. Nor is the last
        // top level line when the lines that a rule made of it end the list (the DOS exit and the
        // terminated line after it, or a push at the end of a COM file).
        for (int i = 0; i < lines.size() - 1; i++) {
            AsmLine line = (AsmLine) lines.get(i);
            // Only top-level code lines are checked: index 0 and no context.
            if (!line.isData() && !line.isUnknown() && line.getAddress().isDefault()) {
                AsmLine next = null;

                // The next line is the first one with a different address value.
                for (int j = i + 1; j < lines.size(); j++) {
                    final AsmLine tmp = (AsmLine) lines.get(j);
                    if (line.getAddress().address != tmp.getAddress().address) {
                        next = tmp;
                        break;
                    }
                }

                if (next != null) {
                    if (!assertionsOff && next.getAddress().index != 0) {
                        throw new AssertionError(line + " " + next);
                    }
                    Section section = sourceInfo.findSectionAt(line.getAddress(), 0);
                    Section nextLineSection = sourceInfo.findSectionAt(next.getAddress(), 0);
                    final boolean isBound = section.equals(nextLineSection);
                    if (requireSameSection && !assertionsOff && !isBound) {
                        throw new AssertionError();
                    }
                    long gap;
                    if (isBound) {
                        // For example, line 0x401000+5 expects the next line at 0x401005. A next
                        // line at 0x401008 gives a gap of 3, and one at 0x401003 a gap of -2; both
                        // throw.
                        gap = (next.getAddress().address) - (line.getAddress().address + line.getBlockIndex());
                    } else {
                        // Gap up to the end of the line's section.
                        gap = section.getRange().getExclusiveEnd() - (line.getAddress().address + line.getBlockIndex());
                    }
                    if (gap != 0) {
                        LineUtils.printContext(lines, i);
                        throw new RuntimeException("There is a gap of " + gap + " bytes between " + line + " and the next line");
                    }
                }
            }
        }
    }

    private static final boolean assertionsOff = !LineUtils.class.desiredAssertionStatus();

    // Other names of the members above.

    public static List read(@WillClose InputStream sourceIs) { return readLines(sourceIs); }

    public static void write(List lines, @WillClose OutputStream sourceOs) { writeLines(lines, sourceOs); }

    public static void reportConflict(List lines, int pos) { printContext(lines, pos); }
}
