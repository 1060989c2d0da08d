/*
 * Wraps one log4j logger per class and caches one wrapper for each Class in a static map, so
 * repeated lookups reuse it. Most methods turn tabs, carriage returns and newlines into visible
 * backslash sequences so that each message stays on one log line. The Raw methods pass the object
 * through unchanged, and log is another name for info.
 */
package obrilia;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

/** Logging output wrapper. */
public final class Logger {
    private static String escape(Object o) {
        // String.valueOf makes a null message print as null; a message with a line break becomes
        // text containing a literal backslash-n.
        return StringUtil2.replaceAll2(StringUtil2.replaceAll2(StringUtil2.replaceAll2(String.valueOf(o), "\t", "\\t"), "\r", "\\r"), "\n", "\\n");
    }

    private final org.apache.log4j.Logger logger;

    private Logger(org.apache.log4j.Logger logger) {
        this.logger = logger;
    }

    /**
     * @param klass must not be null
     * @return a logger for the class, never null
     */
    public static Logger forClass(Class klass) {
        // The wrapper is created on the first request for a class; later calls return the cached
        // instance.
        if (!loggers.containsKey(klass)) {
            loggers.put(klass, new Logger(org.apache.log4j.Logger.getLogger(klass)));
        }
        return (Logger) loggers.get(klass);
    }

    /** Another name for forClass. */
    public static Logger getLogger(Class klass) {
        return forClass(klass);
    }

    private static final Map loggers = new HashMap();

    public void info(Object o) {
        logger.info(escape(o));
    }

    public void info(Object o, Throwable t) {
        logger.info(escape(o), t);
    }

    public void log(Object o) {
        info(o);
    }

    public void log(Object o, Throwable t) {
        info(o, t);
    }

    public void debug(Object o) {
        logger.debug(escape(o));
    }

    public void error(Object o) {
        logger.error(escape(o));
    }

    public void error(Object o, Throwable t) {
        logger.error(escape(o), t);
    }

    public void warn(Object o) {
        logger.warn(escape(o));
    }

    public void warn(Object o, Throwable t) {
        logger.warn(escape(o), t);
    }

    public void warnRaw(Object o) {
        logger.warn(o);
    }

    public void errorRaw(Object msg) {
        logger.error(msg);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * isEnabled tests against TRACE, the level below debug, not the debug level.
     */
    private static final Level threshold = Level.toLevel(Level.TRACE_INT);

    public boolean isEnabled() {
        return logger.isEnabledFor(threshold);
    }
}
