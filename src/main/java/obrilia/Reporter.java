/*
 * Logs each reported message with a "  problem: " prefix.
 */
package obrilia;

/**
 * Reports problems.
 */
public class Reporter {

    private static final Logger LOG = Logger.getLogger(Reporter.class);

    public void reportProblem(String message) {
        LOG.log("  problem: " + message);
    }

}
