/*
 * Runnable that sets a progress value on the wait dialog's top panel. It assumes that panel
 * belongs to its tracker, which holds only while that tracker's panel is the most recently shown
 * one.
 */
package obrilia;

class UpdateProgressTask implements Runnable
{
    final ManagedProgressTracker tracker;
    final int                    value;
    final WaitDialog             manager;

    UpdateProgressTask(WaitDialog manager, ManagedProgressTracker tracker, int value)
    {
        this.manager = manager;
        this.tracker = tracker;
        this.value = value;
    }

    public void run()
    {
        // peek reads the top of the dialog's stack without removing it; the assertion checks that
        // the panel belongs to this tracker.
        assert ((ProgressPanel) manager.stack.peek()).tracker == tracker;
        ((ProgressPanel) manager.stack.peek()).setProgress(value);
    }
}
