/*
 * Keeps the issue list and posts IssuesChangedEvent on the bus after each add or full replacement.
 */
package obrilia;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class IssueModel
{
	private final List issues = new ArrayList();
	private final EventBus bus;

	public IssueModel(EventBus bus) {
		this.bus = bus;
	}

	public void addIssue(Issue is) {
		issues.add(is);
		bus.post(new IssuesChangedEvent());
	}

	/**
	 * Returns the live list itself; changes made through it post no event.
	 */
	public List getIssues() {
		return issues;
	}

	public void setIssues(List in) {
		issues.clear();
		issues.addAll(in);
		bus.post(new IssuesChangedEvent());
	}
}
