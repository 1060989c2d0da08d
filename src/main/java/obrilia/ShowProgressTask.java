/*
 * Runnable that holds the arguments for showing a tracker's panel with a title and step total, so
 * the call can run later on whichever thread executes it.
 */
package obrilia;

class ShowProgressTask implements Runnable
{
    final ManagedProgressTracker tracker;
    final String                 title;
    final int                    total;
    final WaitDialog             manager;

    ShowProgressTask(WaitDialog manager, ManagedProgressTracker tracker, String title, int total)
    {
        this.manager = manager;
        this.tracker = tracker;
        this.title = title;
        this.total = total;
    }

    public void run()
    {
        manager.showWaitDialog(tracker, title, total);
    }

}
