/*
 * Copies one column menu item's checked state into the panel's visibility flag for that model
 * column, then rebuilds the visible columns.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

class ColumnToggleListener implements ActionListener {

    final int column;
    final JCheckBoxMenuItem menuItem;
    final FilterTablePanel panel;

    ColumnToggleListener(FilterTablePanel panel, int column, JCheckBoxMenuItem menuItem) {
        this.panel = panel;
        this.column = column;
        this.menuItem = menuItem;
    }

    public void actionPerformed(ActionEvent e) {
        // The flag is written first because updateColumns reads every flag to decide which columns
        // to add back.
        panel.columnVisible[column] = menuItem.getState();
        panel.updateColumns();
    }
}
