/*
 * Turns a millisecond count into text such as "1h 2m 3s 4ms" by splitting it into days, hours,
 * minutes, seconds and milliseconds and keeping only the units that are above zero, joined by
 * single spaces.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public class TimeUtils {

    private TimeUtils() {
    }

    public static String formatDuration(long milliseconds) {
        long d = 0, h = 0, m = 0, s = 0, ms = 0;

        d = milliseconds / 1000 / 60 / 60 / 24;
        h = milliseconds / 1000 / 60 / 60 - 24 * d;
        m = milliseconds / 1000 / 60 - 24 * d * 60 - 60 * h;
        s = milliseconds / 1000 - 60 * m - 60 * h * 60 - 24 * d * 60 * 60;
        // Each unit is the total minus the larger units already taken: 3723004 ms gives 0 d, 1 h,
        // 62 - 60 = 2 m, 3723 - 120 - 3600 = 3 s and 4 ms.
        ms = milliseconds
                - 1000 * s - 1000 * m * 60 - 1000 * h * 60 * 60
                - 1000 * d * 60 * 60 * 24;

        List parts = new ArrayList();
        if (d > 0)
            parts.add(d + "d");
        if (h > 0)
            parts.add(h + "h");
        if (m > 0)
            parts.add(m + "m");
        if (s > 0)
            parts.add(s + "s");
        if (ms > 0)
            parts.add(ms + "ms");
        // Zero, or a negative count whose units all come out zero or below, yields "0ms".
        if (parts.isEmpty()) {
            parts.add("0ms");
        }

        return StringUtil2.join(parts, " ");
    }

    public static String elapsed(long start) {
        return formatDuration(System.currentTimeMillis() - start);
    }
} /* class TimeUtils */
