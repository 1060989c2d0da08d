/*
 * Times actions and reports any that run past their limit, using a background daemon thread.
 * Callers bracket work with startAction and endAction. startAction stores a WatchdogAction in a
 * shared list and returns its id, and endAction clears that slot by id. WatchdogRunnable calls
 * checkActions with a one-second sleep between passes. A pass logs a warning once an action passes
 * its limit, and logs an error with every thread's stack trace once it passes ten times the limit.
 * The single static instance starts that thread when the class is initialized.
 */
package obrilia;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionWatchdog
{
	static final Logger log = Logger.forClass(ActionWatchdog.class);
	private final static boolean debuggerAttached = !isDebuggerAttached();
	/**
	 * The one instance behind the static methods; building it starts the watchdog thread, so the
	 * thread runs from class initialization onward.
	 */
	private final static ActionWatchdog instance = new ActionWatchdog();

	private static boolean isDebuggerAttached()
	{
		return ManagementFactory.getRuntimeMXBean().getInputArguments().toString().indexOf("-agentlib:jdwp") > 0;
	}

	public static long startAction(final long limitMillis, final NamedItem2 action)
	{
		return instance.registerAction(limitMillis, action);
	}

	public static void endAction(final long id)
	{
		instance.removeAction(id);
	}

	private long nextId;
	private final List actions = new ArrayList();

	public ActionWatchdog()
	{
		final Thread thread = new Thread(new WatchdogRunnable(this), "aldero Watchdog");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Each live slot is compared with one clock reading taken per pass, and the reported and
	 * dumped flags let each threshold fire at most once per action. Example: with a limit of 200
	 * ms, a pass at 250 ms elapsed logs the warning, and a pass at 2001 ms (over 10 × 200) logs
	 * the error and the dump.
	 */
	final void checkActions()
	{
		final long currentTimeMillis = System.currentTimeMillis();
		for (int i = 0; i < actions.size(); i++) {
			final WatchdogAction watchdogAction = (WatchdogAction) actions.get(i);

			// Null slots are the ones freed by removeAction and are left for reuse.
			if (watchdogAction != null) {
				final long elapsed = currentTimeMillis - watchdogAction.startMillis;

				if (elapsed > watchdogAction.limitMillis && !watchdogAction.reported) {
					final String description = watchdogAction.action.describe();
					log.warnRaw("An action took " + elapsed + "ms which is over " + watchdogAction.limitMillis + "ms."
							+ " Action is " + description);
					watchdogAction.reported = true;
				}

				if (elapsed > 10 * watchdogAction.limitMillis && !watchdogAction.dumped) {
					final String description = watchdogAction.action.describe();
					log.errorRaw("An action took " + elapsed + "ms which is over " + watchdogAction.limitMillis + "ms."
							+ " Action is " + description);
					// The dump covers every live thread in the process, not only the one running
					// the action.
					for (final Map.Entry entry : Thread.getAllStackTraces().entrySet()) {
						log.error("Stack trace of " + entry.getKey());
						for (final StackTraceElement stackTraceElement : (StackTraceElement[]) entry.getValue()) {
							log.error("  " + stackTraceElement);
						}
					}
					watchdogAction.dumped = true;
					if (debuggerAttached) {
						System.exit(1);
					}
				}
			}
		}
	}

	private long registerAction(final long limitMillis, final NamedItem2 action)
	{
		// The counter only grows, so an id is never handed out twice even when its list slot is
		// reused.
		final long id = nextId;
		nextId += 1;
		final WatchdogAction watchdogAction = new WatchdogAction(limitMillis, action, id);
		// The first freed slot is reused before the list grows, which keeps the list as long as
		// the most actions open at one time.
		for (int i = 0; i < actions.size(); i++) {
			if (actions.get(i) == null) {
				actions.set(i, watchdogAction);
				return id;
			}
		}
		actions.add(watchdogAction);
		return id;
	}

	/**
	 * Only a live slot whose action has this id is cleared.
	 */
	private void removeAction(final long id)
	{
		for (int i = 0; i < actions.size(); i++)
			if (actions.get(i) != null && ((WatchdogAction) actions.get(i)).id == id) {
				actions.set(i, null);
				return;
			}

		// Reached when no live slot holds the id, for example when endAction is called twice with
		// one id.
		throw new RuntimeException("Unknown id");
	}
}
