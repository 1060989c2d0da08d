/*
 * Moves the selected table row one place up. The panel is told first through onMoveUp, then the
 * row moves in the DefaultTableModel and the selection follows it, so row 2 becomes row 1 and
 * stays selected.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

class MoveRowUpListener implements ActionListener {
    final JTable table;
    final ListEditorPanel panel;

    MoveRowUpListener(ListEditorPanel panel, JTable table) {
        this.panel = panel;
        this.table = table;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        int index = table.getSelectedRow();
        DefaultTableModel model = (DefaultTableModel) table.getModel();

        panel.onMoveUp(index);

        model.moveRow(index, index, index - 1);
        table.getSelectionModel().setSelectionInterval(index - 1, index - 1);
    }
}
