/*
 * Turns one CodeProblem into a three-value row: one-based row number, the address of the problem's
 * location, and its message.
 */
package obrilia;

class IssueRowMapper implements RowValuesProvider {
    final IssuesPanel owner;

    IssueRowMapper(IssuesPanel panel) {
        owner = panel;
    }

    public Object[] toRow(int rowIndex, int columnCount, CodeProblem problem) {
        Object[] values = new Object[3];
        values[0] = rowIndex + 1;
        values[1] = problem.getLocation().getAddress();
        values[2] = problem.getMessage();
        return values;
    }

    @Override
    public Object[] toRowValues(int rowIndex, int columnCount, Object row) {
        // Any row that is not a CodeProblem fails the cast.
        return this.toRow(rowIndex, columnCount, (CodeProblem) row);
    }
}
