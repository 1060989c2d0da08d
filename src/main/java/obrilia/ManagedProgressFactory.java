/*
 * Creates trackers that show progress in the shared wait dialog and also log to the console.
 * createTracker asserts it is called off the event thread.
 */
package obrilia;

import javax.swing.SwingUtilities;

public class ManagedProgressFactory implements ProgressFactory
{
    private final WaitDialog manager;

    public ManagedProgressFactory(WaitDialog manager)
    {
        this.manager = manager;
    }

    public ProfileSection createTracker(String title, int steps)
    {
        assert (!SwingUtilities.isEventDispatchThread());
        return new ManagedProgressTracker(manager, title, steps);
    }
}
