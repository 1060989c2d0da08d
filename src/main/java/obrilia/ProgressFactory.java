package obrilia;

public interface ProgressFactory
{
   /**
    * Creates a tracker for a task of the given number of steps.
    */
   ProfileSection createTracker(String title, int steps);
}
