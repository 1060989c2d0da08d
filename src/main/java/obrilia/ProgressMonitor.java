/*
 * Enforces a time limit fixed at construction: callers invoke checkDeadline during long work, and
 * it throws once the wall clock passes the limit, so 30 seconds gives now plus 30000 ms.
 */
package obrilia;

public class ProgressMonitor {
    private final long deadline;
    private final String description;

    public ProgressMonitor(int maxSeconds, String what) {
        deadline = System.currentTimeMillis() + 1000 * maxSeconds;
        this.description = what;
    }

    public void checkDeadline() {
        if (System.currentTimeMillis() > deadline) {
            throw new RuntimeException("Timeout while doing " + description + ".");
        }
    }
}
