/*
 * Listener contract with one callback receiving the IssueEvent of a selected issue.
 */
package obrilia;

import java.util.EventListener;

public interface IssueListener extends EventListener
{
	void onIssueSelected(IssueEvent e);
}
