/*
 * Source of progress factories for Progress. The result is typed Object, and Progress casts it to
 * ProgressFactory.
 */
package obrilia;

public interface FactorySupplier
{
    Object createFactory();
}
