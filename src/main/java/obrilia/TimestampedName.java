/*
 * Pairs a name with a Severity and the time of construction, formatted as year-month-day
 * hours:minutes:seconds on a 24-hour clock in the default time zone.
 */
package obrilia;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampedName {
    private final String timestamp;
    private final Severity source;
    private final String name;

    public TimestampedName(Severity logger, String name) {
        timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date());
        source = logger;
        this.name = name;
    }

    public Severity getSource() {
        return source;
    }

    public String getName() {
        return name;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
