/*
 * Runnable that hides a tracker's panel in the wait dialog, so the hiding can be handed to any
 * thread or event queue.
 */
package obrilia;

class CloseProgressTask implements Runnable
{
    final ManagedProgressTracker tracker;
    final WaitDialog             manager;

    CloseProgressTask(WaitDialog manager, ManagedProgressTracker tracker)
    {
        this.manager = manager;
        this.tracker = tracker;
    }

    public void run()
    {
        manager.hideWaitDialog(tracker);
    }
}
