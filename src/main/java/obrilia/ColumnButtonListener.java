/*
 * Opens the owning table panel's column visibility menu beneath the button that fired the action,
 * so the menu appears anchored to that corner button.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class ColumnButtonListener implements ActionListener {

    final JButton button;
    final FilterTablePanel panel;

    ColumnButtonListener(FilterTablePanel panel, JButton button) {
        this.panel = panel;
        this.button = button;
    }

    public void actionPerformed(ActionEvent e) {
        panel.showColumnMenu(button);
    }
}
