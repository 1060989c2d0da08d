/*
 * Progress tracker that forwards each call to a console tracker and mirrors it in the wait dialog.
 * Construction shows a panel for it, and advance adds to a running total and pushes that total to
 * the dialog. finish hides the panel. advance and finish assert they run off the event thread.
 */
package obrilia;

import javax.swing.SwingUtilities;

public class ManagedProgressTracker implements ProfileSection
{
    private final WaitDialog     manager;
    private int                  progress;
    private final ProfileSection  delegate;

    public ManagedProgressTracker(WaitDialog manager, String title, int steps)
    {
        // At least one step is required; ProgressPanel turns a single step into an indeterminate
        // bar.
        assert (steps > 0);

        this.manager = manager;
        this.progress = 0;

        ConsoleProgressFactory consoleFactory = new ConsoleProgressFactory();

        delegate = consoleFactory.createTracker(title, steps);
        manager.showWaitDialog(this, title, steps);
    }

    public void finish()
    {
        finish(false);
    }

    public void finish(boolean error)
    {
        assert (!SwingUtilities.isEventDispatchThread());

        delegate.finish(error);
        manager.hideWaitDialog(this);
    }

    public void advance(int steps)
    {
        assert (!SwingUtilities.isEventDispatchThread());

        delegate.advance(steps);
        // The total is cumulative: advance(3) followed by advance(2) sends 5 to the dialog.
        progress = progress + steps;
        manager.setProgress(this, progress);
    }
}
