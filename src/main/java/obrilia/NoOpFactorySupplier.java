/*
 * Supplier that returns the shared no-op factory. Progress starts with it, so progress is ignored
 * until another supplier is installed.
 */
package obrilia;

final class NoOpFactorySupplier implements FactorySupplier
{
    public ProgressFactory createNoOpFactory()
    {
        return NoOpProgressFactory.INSTANCE;
    }

    public Object createFactory()
    {
        return createNoOpFactory();
    }
}
