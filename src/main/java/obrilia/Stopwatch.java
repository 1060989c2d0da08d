/*
 * Records the wall-clock time at construction and reports the elapsed time either as raw
 * milliseconds or as whole minutes and seconds.
 */
package obrilia;

public class Stopwatch {
    private final long startMillis = System.currentTimeMillis();

    @Override
    public String toString() {
        long elapsedMillis = this.elapsedMillis();
        return "" + elapsedMillis + "ms";
    }

    private long elapsedMillis() {
        return System.currentTimeMillis() - this.startMillis;
    }

    public String formatElapsed() {
        long elapsedMillis = this.elapsedMillis();

        // The sub-second remainder is dropped: 125,700 ms gives 125 s, shown as "2min 5sec".
        long seconds = elapsedMillis / 1000;
        long secS = seconds % 60;
        long mins = seconds / 60;

        return String.format("%dmin %dsec", mins, secS);
    }
}
