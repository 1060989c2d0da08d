/*
 * Turns a left-button double click on the panel's table into an onCellActivated call with the
 * model item and the model column under the pointer.
 */
package obrilia;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RowDoubleClickListener extends MouseAdapter {

    final FilterTablePanel owner;

    RowDoubleClickListener(FilterTablePanel owner) {
        this.owner = owner;
    }

    public void mouseClicked(MouseEvent e) {

        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {

            final Point p = e.getPoint();
            final int viewRow = owner.table.rowAtPoint(p);
            // rowAtPoint returns -1 below the last row, and nothing is activated there.
            if (viewRow < 0) {
                return;
            }
            // Sorting and filtering reorder the view rows, so the index is converted before rows
            // is indexed.
            final int modelRow = owner.table.convertRowIndexToModel(viewRow);
            final Object object = owner.rows.get(modelRow);
            final int viewColumn = owner.table.columnAtPoint(p);
            // Hidden columns are left out of the view, so the panel maps the view column back to
            // its model index.
            final int modelColumn = owner.viewToModelColumn(viewColumn);
            owner.onCellActivated(object, modelColumn);
        }
    }
}
