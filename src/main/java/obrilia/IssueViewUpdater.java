/*
 * Runnable that rebuilds the issue table and installs it as the issues panel content.
 */
package obrilia;

class IssueViewUpdater implements Runnable {
    final IssuesPanel owner;

    IssueViewUpdater(IssuesPanel panel) {
        owner = panel;
    }

    @Override
    public void run() {
        owner.setContent(owner.createIssueTable());
    }
}
