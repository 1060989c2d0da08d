/*
 * Sends assignments to visitAssignment, a hook that does nothing here; other statement kinds are
 * ignored and the tracker is only passed through.
 */
package obrilia;

/**
 * Base visitor for statements; dispatches assignments.
 *
 */
public class StatementVisitor {

    public void visitStatement(ChangeTracker changeTracker, Statement statement) {
        if (statement instanceof Assignment) {
            visitAssignment(changeTracker, (Assignment) statement);
        }
    }

    protected void visitAssignment(ChangeTracker changeTracker, Assignment assignment) {
    }

}
