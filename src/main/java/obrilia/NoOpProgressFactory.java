/*
 * Stateless factory whose shared instance hands out trackers that ignore every call; title and
 * step count are not used.
 */
package obrilia;

public class NoOpProgressFactory implements ProgressFactory
{
    public static final NoOpProgressFactory INSTANCE = new NoOpProgressFactory();
    
    public ProfileSection createTracker(String title, int steps)
    {
        return new NoOpProgressTracker(this);
    }
}
