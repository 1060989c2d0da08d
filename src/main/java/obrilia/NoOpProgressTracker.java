/*
 * Tracker whose finish and advance methods do nothing; it only holds the factory that created it.
 */
package obrilia;

class NoOpProgressTracker implements ProfileSection
{
    final NoOpProgressFactory factory;

    NoOpProgressTracker(NoOpProgressFactory factory)
    {
        this.factory = factory;
    }

    public void finish()
    {
    }

    public void finish(boolean inError)
    {
    }

    public void advance(int progress)
    {
    }
}
