package obrilia;

/**
 * Progress tracker for one task, handed out per task by ProgressFactory.createTracker.
 */
public interface ProfileSection {
    /** Mark task as finished. Asserts correctness. */
    void finish();

    /** Mark task as finished. Asserts correctness unless allowPartial is true. */
    void finish(boolean allowPartial);

    /** Report progress. Does not assert correctness. */
    void advance(int n);

    default void step(int n) {
        advance(n);
    }

    default void close(boolean allowPartial) {
        finish(allowPartial);
    }
}
