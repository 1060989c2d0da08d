/*
 * Turns a table-model update into a change of the owner's primary entry at the edited row. It then
 * clears the panel's function field and refreshes the panel.
 */
package obrilia;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Pushes single-cell edits of the parameter table to the owner by column: 0 type, 1 name, 2 transfer
 * place.
 */
class PageTableEditListener implements TableModelListener {
    final FunctionEditorPanel controller;

    PageTableEditListener(FunctionEditorPanel controller) {
        this.controller = controller;
    }

    public void tableChanged(TableModelEvent e) {
        // Inserts and deletes are ignored; only an update carries an edited cell value.
        if (e.getType() == TableModelEvent.UPDATE) {
            // Multi-row updates are skipped, for example a whole-table change whose last row
            // differs from its first.
            if (e.getFirstRow() == e.getLastRow()) {
                int col = e.getColumn();
                int row = e.getFirstRow();
                Object value = controller.paramTable.getModel().getValueAt(row, col);
                // The value is read back from the model and must be non-null, or toString throws.
                String text = value.toString();
                if (col == 0) {
                    controller.owner.retypePrimary(row, text);
                } else if (col == 1) {
                    controller.owner.renamePrimary(row, text);
                } else if (col == 2) {
                    controller.owner.relocatePrimary(row, text);
                }
                // Runs even when the column matched none of the three branches, for example -1 for
                // a whole-row update.
                controller.function = null;
                controller.refresh();
            }
        }
    }
}
