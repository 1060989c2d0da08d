package obrilia;

/**
 * Loops forever calling checkActions on its owner, with a one-second sleep after each pass; any
 * Throwable is logged and ends the process with exit code 1.
 */
class WatchdogRunnable implements Runnable
{
	private final ActionWatchdog owner;

	WatchdogRunnable(final ActionWatchdog owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		while (true)
			try {
				owner.checkActions();
				Thread.sleep(1000);
			} catch (final Throwable e) {
				ActionWatchdog.log.error("Something went wrong.", e);
				System.exit(1);
			}
	}
}
