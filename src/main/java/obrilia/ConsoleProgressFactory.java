/*
 * Creates a ConsoleProgress for each task, all writing to one stream, which is System.out unless
 * another is passed in.
 */
package obrilia;

import java.io.PrintStream;

public class ConsoleProgressFactory implements ProgressFactory {
    private final PrintStream out;

    public ConsoleProgressFactory() {
        this(System.out);
    }

    public ConsoleProgressFactory(PrintStream out) {
        this.out = out;
    }

    @Override
    public ProfileSection createTracker(String title, int n) {
        return new ConsoleProgress(out, title, n);
    }
}
