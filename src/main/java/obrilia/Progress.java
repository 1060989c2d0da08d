/*
 * Global entry point for progress reporting: getFactory asks the installed supplier for a factory
 * on each call. The supplier starts as the no-op one. initialize swaps in a wait-dialog supplier
 * for the given parent, and useDefaultSupplier switches to console output. Whichever call runs
 * last decides.
 */
package obrilia;

import java.awt.Component;

public class Progress
{
    private Progress()
    {
    }

    private static FactorySupplier factoryProvider = new NoOpFactorySupplier();

    public static ProgressFactory getFactory()
    {
        return (ProgressFactory) factoryProvider.createFactory();
    }

    public static void useDefaultSupplier()
    {
        factoryProvider = new DefaultFactorySupplier();
    }

    public static void initialize(Component parentComponent)
    {
        WaitDialog waitDialog = new WaitDialog(parentComponent);

        factoryProvider = new ManagedFactorySupplier(waitDialog);
    }

    /**
     * A tracker that ignores every call.
     */
    public static ProfileSection none()
    {
        // Zero steps are accepted here, because the no-op factory performs no checks.
        return NoOpProgressFactory.INSTANCE.createTracker("", 0);
    }
}
