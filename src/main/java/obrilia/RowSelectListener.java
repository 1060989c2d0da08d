/*
 * On its action event, passes the table's selected row index to the panel's onRemove; the index is
 * -1 when no row is selected.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;

class RowSelectListener implements ActionListener {
    final JTable table;
    final ListEditorPanel panel;

    RowSelectListener(ListEditorPanel panel, JTable table) {
        this.panel = panel;
        this.table = table;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        panel.onRemove(table.getSelectedRow());
    }
}
