package obrilia;

/**
 * Posted when the open program is closed.
 */
public class ProgramClosedEvent
{
}
