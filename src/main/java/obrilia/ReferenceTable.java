/*
 * References table that moves the view on a cell click: the function columns go to the access site
 * and the global columns go to the accessed variable.
 */
package obrilia;

import java.util.List;

class ReferenceTable extends FilterTablePanel {
    final ReferencesPanel owner;

    ReferenceTable(ReferencesPanel panel, List rows, RowValuesProvider provider, List columns, String itemName) {
        super(rows, provider, columns, itemName);
        owner = panel;
    }

    protected void onCellClicked(AccessConstraint reference, int column) {
        Address address;
        // Columns 1 and 2 are the function address and name, so they navigate to the access site's
        // address.
        if (column == 1 || column == 2) {
            address = reference.getSite().getAddress();
            owner.bus.post(new GuiTarget(address));
        } else if (column == 3 || column == 4 || column == 5) {
            // Columns 3 to 5 describe the global, so the target is the accessed variable; column
            // 0, the row number, does nothing.
            address = reference.getAccess().getVariable();
            owner.bus.post(new GuiTarget(address));
        }

    }

    @Override
    protected void onCellActivated(Object row, int column) {
        this.onCellClicked((AccessConstraint) row, column);
    }
}
