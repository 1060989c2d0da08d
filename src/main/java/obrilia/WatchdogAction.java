package obrilia;

/**
 * Records one timed action: its limit, its id and a start time read at construction. The two flags
 * let checkActions report each threshold at most once.
 */
class WatchdogAction
{
	final NamedItem2 action;
	final long id;
	final long limitMillis;
	final long startMillis;
	public boolean reported;
	public boolean dumped;

	WatchdogAction(final long limitMillis, final NamedItem2 action, final long id)
	{
		this.limitMillis = limitMillis;
		this.action = action;
		this.id = id;
		startMillis = System.currentTimeMillis();
	}
}
