/*
 * Issue table whose only click action is on the Address column, index 1, which posts an
 * AddressSelection carrying the address and the problem.
 */
package obrilia;

import java.util.List;

class IssueTable extends FilterTablePanel {
    final IssuesPanel owner;

    IssueTable(IssuesPanel panel, List rows, RowValuesProvider provider, List columns, String itemName) {
        super(rows, provider, columns, itemName);
        owner = panel;
    }

    protected void onCellClicked(CodeProblem problem, int column) {
        // Clicks on the row number or problem columns do nothing.
        if (column == 1) {
            owner.bus.post(new AddressSelection(problem.getLocation().getAddress(), problem));
        }

    }

    @Override
    protected void onCellActivated(Object row, int column) {
        this.onCellClicked((CodeProblem) row, column);
    }
}
