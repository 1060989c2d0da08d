/*
 * Draws a one-line console progress bar for a single task. The constructor prints a fixed-width
 * label, advance adds dots in proportion to work done, and finish pads the bar, prints timing and
 * checks that all planned work was reported. A total of zero or less turns off all output and the
 * final check, though advance still counts work.
 */
package obrilia;

import java.io.PrintStream;

/** Outputs progress to the console for a single long running task. */
public class ConsoleProgress implements ProfileSection {
    private static final int LABEL_WIDTH = 40;
    private static final int BAR_WIDTH = 60;

    private final PrintStream out;
    private final String label;
    private final int total;
    private final boolean enabled;
    private final long startTime;
    private int worked;
    private int drawn;

    ConsoleProgress(PrintStream out, String label, int total) {
        this.out = out;
        this.label = label;
        enabled = total > 0;
        this.total = total;
        this.worked = 0;
        // Number of progress chars drawn so far.
        this.drawn = 0;
        startTime = System.currentTimeMillis();
        if (enabled) {
            String terse = label;
            // The label is cut or space-padded to exactly 40 characters so the bars of successive
            // tasks line up.
            if (terse.length() > LABEL_WIDTH) {
                terse = terse.substring(0, LABEL_WIDTH);
            }
            while (terse.length() < LABEL_WIDTH) {
                terse += " ";
            }
            out.print(terse + ": ");
            out.flush();
        }
    }

    @Override
    public void finish() {
        finish(false);
    }

    @Override
    public void finish(boolean allowPartial) {
        if (enabled) {
            while (drawn < BAR_WIDTH) {
                out.print(".");
                drawn++;
            }
            out.print(" ");
            // Repeatable mode prints a fixed marker instead of elapsed time, which keeps the
            // output identical between runs; otherwise 1234 ms prints as [  1.23s].
            if (AppPaths.current.repeatable) {
                out.print("[ done ]");
            } else {
                long endTime = System.currentTimeMillis();
                long taken = (endTime - startTime);
                out.format("[%6.2fs]", taken / 1000.0);
            }
            out.println();
            out.flush();
            // The mismatch check runs after the line is ended, so the bar is complete even when
            // this throws.
            if (!allowPartial && worked != total) {
                throw new RuntimeException("For " + StringUtil2.quote(label) + ": worked=" + worked + " planned=" + total);
            }
        }
    }

    @Override
    public void advance(int worked) {
        this.worked += worked;
        if (enabled) {
            // The number of dots due so far scales work to the 60-char bar: total 200 and worked
            // 50 give 15, and only the difference from those already drawn is printed.
            int i = (int) (this.worked / ((double) total) * BAR_WIDTH);
            int need = i - drawn;
            for (int q = 0; q < need; q++) {
                out.print(".");
            }
            out.flush();
            this.drawn = i;
        }
    }
}
