/*
 * Supplier bound to one wait dialog. Each call returns a new ManagedProgressFactory for that
 * dialog, so all trackers report into the same dialog.
 */
package obrilia;

final class ManagedFactorySupplier implements FactorySupplier
{
    final WaitDialog manager;

    ManagedFactorySupplier(WaitDialog manager)
    {
        this.manager = manager;
    }

    public ProgressFactory createManagedFactory()
    {
        return new ManagedProgressFactory(manager);
    }

    public Object createFactory()
    {
        return createManagedFactory();
    }
}
