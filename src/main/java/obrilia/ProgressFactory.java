/*
 * Creates a progress tracker for a titled task with a given number of steps; startSection simply
 * delegates to createTracker.
 */
package obrilia;

public interface ProgressFactory
{
   ProfileSection createTracker(String title, int steps);

   default ProfileSection startSection(String title, int steps) { return createTracker(title, steps); }
}
