/*
 * Event wrapping one Issue, posted on the bus when a stripe is clicked.
 */
package obrilia;

public class IssueEvent
{
	private final Issue issue;

	public IssueEvent(Issue issue) {
		this.issue = issue;
	}

	public Issue getIssue() {
		return issue;
	}
}
