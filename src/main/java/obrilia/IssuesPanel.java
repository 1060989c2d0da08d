/*
 * Shows a table of program issues once loading finishes. The loading event schedules
 * IssueViewUpdater on the Swing thread, and that runnable calls createIssueTable to build a fresh
 * table from the program's blocks list.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Component;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class IssuesPanel extends BasePanel {
    public IssuesPanel(EventBus bus, JFrame frame) {
        super(bus, frame);
    }

    @Subscribe
    public void onProgramLoaded(LoadingFinishedEvent event) {
        SwingUtilities.invokeLater(new IssueViewUpdater(this));
    }

    final Component createIssueTable() {
        // The rows are whatever getBlocks returns, and IssueRowMapper casts each one to
        // CodeProblem.
        List issues = program.getBlocks();
        IssueRowMapper mapper = new IssueRowMapper(this);
        return (new IssueTable(this, issues, mapper, FileUtils.listOf("Row", "Address", "Problem"), "issue")).getComponent();
    }
}
