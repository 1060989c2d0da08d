/*
 * Runs an ordered list of passes over one method, calling the PassListener around each pass and
 * advancing a progress tracker. In timed mode, System.out and System.err go to a discarded
 * in-memory buffer while each pass is timed. Both streams are restored in a finally block, and
 * passes taking over two seconds are logged afterward. In normal mode, each pass is preceded by a
 * Context2 reset and a log line. Its time is added to a static table shared by every runner, and
 * its result is dumped according to its PassRequirement.
 */
package obrilia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PassRunner {
    /**
     * Keys such as 03_parsed sort by display index first. Each Stats collects the times of every
     * run of that pass in this process.
     */
    private static final Map passTimings = new TreeMap();
    private static final Logger logger = Logger.getLogger(PassRunner.class);

    private static final boolean TIMING_ENABLED = false;

    private final MethodDecompiler method;
    private final List passes;
    private final boolean timed;

    public PassRunner(MethodDecompiler method,
            List passes,
            boolean timed) {
        this.method = method;
        this.passes = passes;
        this.timed = timed;
    }

    public void runPasses(String title, PassListener callback) {
        final ProgressFactory parent = Progress.getFactory();

        // Time taken by each pass in the timed run
        final long[] times = new long[passes.size()];

        // Finished in the outer finally, so the tracker is closed even when a pass throws.
        final ProfileSection monitor = parent.createTracker("decompile " + title, passes.size());
        try {
            if (timed) {
                // Run with suppressed output and time each pass
                Set dumpPasses = new HashSet();
                try {
                    // Saved first so the finally block can restore them; otherwise all later
                    // output of the process would go to the buffer.
                    final PrintStream original = System.out;
                    final PrintStream originalErr = System.err;
                    try {
                        final PrintStream stream = new PrintStream(new ByteArrayOutputStream());
                        System.setOut(stream);
                        System.setErr(stream);

                        for (int i = 0; i < passes.size(); i++) {
                            final int displayIndex = i + 1;
                            final DecompilerPass pass = (DecompilerPass) passes.get(i);

                            final long startTime = System.currentTimeMillis();
                            runSinglePass(callback, parent, displayIndex, pass, monitor);
                            final long endTime = System.currentTimeMillis();

                            times[i] = endTime - startTime;

                            if (dumpPasses.contains(displayIndex))
                                dumpOutput(pass, displayIndex);

                            // Advance progress
                            monitor.advance(1);
                        }
                    }catch (Throwable mt) {
                        // Written to the saved stream, because at this point System.out still
                        // points at the buffer.
                        original.println(" failed: " + mt.getMessage());
                        throw FileUtils.asRuntimeException(mt);
                    }finally {
                        System.setOut(original);
                        System.setErr(originalErr);
                    }
                }catch (Throwable mt) {
                    // A failure reaching here has already been printed by the inner catch, so it
                    // is reported twice before being rethrown.
                    logger.error("Quite decompilation of " + method + " failed", mt);
                    throw FileUtils.asRuntimeException(mt);
                }

                // Report passes that took too long
                for (int i = 0; i < times.length; i++) {
                    long time = times[i];
                    // The threshold is 2000 ms; for example, a 2500 ms pass is logged as 2.5sec.
                    if (time > 2000) {
                        logger.info("  pass " + ((DecompilerPass) passes.get(i)).getDescription()
                                + " took too long: " + (time / 1000.0) + "sec.");
                    }
                }
            } else {
                // Run each pass with logging and output dumps
                for (int i = 0; i < passes.size(); i++) {
                    final int displayIndex = i + 1;

                    final DecompilerPass pass = (DecompilerPass) passes.get(i);

                    // Reset context
                    Context2.instance.resetVisited();
                    // For example, pass 3 of 12 logs as "###  3/12" followed by its description.
                    logger.info(String.format("### %2d/%2d: %s", displayIndex, passes.size(), pass.getDescription()));
                    final long start = System.currentTimeMillis();
                    try {
                        runSinglePass(callback, parent, displayIndex, pass, monitor);
                    } finally {
                        // The timing is recorded even when the pass throws; the dump below is then
                        // skipped because the exception propagates.
                        recordTiming(pass, displayIndex, System.currentTimeMillis() - start);
                    }
                    dumpOutput(pass, displayIndex);
                }
            }
        }finally {
            monitor.finish(true);
        }
    }

    private void runSinglePass(PassListener callback,
            ProgressFactory parent,
            int displayIndex,
            DecompilerPass pass,
            ProfileSection monitor) {
        // onPassEnd follows only a successful run. On failure, onPassFailed receives the
        // exception, which is then rethrown so the remaining passes do not run.
        callback.onPassStart(pass, displayIndex, method);

        // Notify the listener of a failure and rethrow it
        try {
            pass.runPass(parent, method);
            callback.onPassEnd(pass, displayIndex, method);
        }catch (Exception e) {
            callback.onPassFailed(pass, displayIndex, method, e);
            throw e;
        }

        // Reached only after a successful run.
        monitor.advance(1);
    }

    private void logTimings() {
        for (Iterator iterator = passTimings.entrySet().iterator(); iterator.hasNext();) {
            final Map.Entry stringStatsEntry = (Map.Entry) iterator.next();

            final Stats stats = (Stats) stringStatsEntry.getValue();
        }
    }

    private void recordTiming(DecompilerPass pass, int displayIndex, long timeTaken) {
        // Example: index 3 with name parsed gives 03_parsed. Two-digit padding keeps up to 99
        // passes in numeric order in the TreeMap.
        final String obj = String.format("%02d_%s", displayIndex, pass.getName());
        if (!passTimings.containsKey(obj))
            passTimings.put(obj, new Stats());
        ((Stats) passTimings.get(obj)).add(timeTaken);
    }

    /**
     * Picks the dump from the pass's requirement; each show flag is switched on just for its
     * report and off right after.
     */
    private void dumpOutput(DecompilerPass pass, int displayIndex) {
        PassRequirement type = pass.getType();
        String name = pass.getName();
        if (type == PassRequirement.NONE) {
            // Nothing to dump
        } else if (type == PassRequirement.ASM_BLOCKS) {
            method.writeDecompiledFile(displayIndex, name);
        } else if (type == PassRequirement.DOT) {
            method.writeDotFile(displayIndex, "dot");
        } else if (type == PassRequirement.REGIONS) {
            method.report(displayIndex, name + ".blocks");
            method.writeOutputFile(displayIndex, name);
        } else if (type == PassRequirement.STATEMENTS) {
            method.report(displayIndex, name);
        } else if (type == PassRequirement.STATEMENTS_WITH_DEPS) {
            method.setShowDeps(true);
            method.report(displayIndex, name);
            method.setShowDeps(false);
        } else if (type == PassRequirement.STATEMENTS_WITH_LOADS) {
            method.setShowLoads(true);
            method.report(displayIndex, name);
            method.setShowLoads(false);
        } else if (type == PassRequirement.STATEMENTS_WITH_STORES) {
            method.setShowStores(true);
            method.report(displayIndex, name);
            method.setShowStores(false);
        } else
            throw new RuntimeException(String.valueOf(type));
    }
}
