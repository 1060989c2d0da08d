/*
 * Supplier that returns a new console progress factory on each call; Progress.useDefaultSupplier
 * installs it.
 */
package obrilia;

final class DefaultFactorySupplier implements FactorySupplier
{
    public ProgressFactory createDefaultFactory()
    {
        return new ConsoleProgressFactory();
    }

    public Object createFactory()
    {
        return createDefaultFactory();
    }
}
