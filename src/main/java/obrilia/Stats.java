/*
 * Accumulates the count, sum, sum of squares, minimum, maximum and last value of long samples, and
 * derives the mean and sample standard deviation from them. Mutators and getters are synchronized
 * on the instance. toString reads the fields without that lock, apart from its call to average.
 */
package obrilia;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Stats {
    public static final String DECIMAL_PATTERN = "0.###";

    public static final NumberFormat DECIMAL_FORMAT = new DecimalFormat(DECIMAL_PATTERN);

    /**
     * Number of values collected so far
     */
    private long count;

    private long min;

    private long max;

    /**
     * Sum of all collected numbers
     */
    private long sum;

    /**
     * Sum of all collected second powers of numbers
     */
    private long squares;

    private long last;

    public Stats() {
        reset();
    }

    /**
     * If the sum of squares wraps negative, every statistic, this sample included, is discarded by
     * reset; adding 4,000,000,000 does this, since its square exceeds Long.MAX_VALUE.
     */
    public synchronized void add(long j) {
        this.sum += j;
        this.squares += j * j;
        if (j < min) {
            min = j;
        }
        if (j > max) {
            max = j;
        }
        last = j;
        this.count++;
        if (this.squares < 0) {
            reset();
        }
    }

    public synchronized void reset() {
        this.sum = 0;
        this.squares = 0;
        this.count = 0;
        // Min and max start at the opposite extremes so the first add replaces both; with no
        // samples they read back as these extremes.
        this.max = java.lang.Long.MIN_VALUE;
        this.min = java.lang.Long.MAX_VALUE;
        this.last = 0;
    }

    public synchronized double average() {
        double aver = 0;
        if (this.count > 0) {
            aver = (double)this.sum / this.count;
        }
        return aver;
    }

    public synchronized double stdDeviation() {
        double dev = 0;
        if (this.count > 1) {
            // Uses (squares − sum²/n)/(n − 1): for 2, 4 and 6, squares is 56 and sum is 12, so (56
            // − 48)/2 = 4, which gives 2.
            dev = Math.sqrt((this.squares - (double)this.sum * this.sum / this.count) / (this.count - 1));
        }
        return dev;
    }

    public synchronized long getCount() {
        return this.count;
    }

    public synchronized long getSum() {
        return this.sum;
    }

    public synchronized long getMax() {
        return this.max;
    }

    public synchronized long getMin() {
        return this.min;
    }

    public synchronized long getLast() {
        return this.last;
    }

    @Override
    public String toString() {
        return "Stats{count=" + this.count + ", sum=" + this.sum + ", aver=" + average() + ", min=" + this.min + ", max=" + this.max + ", last=" + this.last + ", squares=" + this.squares + '}';
    }
}
