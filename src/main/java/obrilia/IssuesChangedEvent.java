/*
 * Empty marker event that IssueModel posts whenever its issue list changes.
 */
package obrilia;

public class IssuesChangedEvent
{
}
