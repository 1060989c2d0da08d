/*
 * Forwards every action event, such as a button press, to the owning list editor's onAdd handler.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddActionListener implements ActionListener {

    final ListEditorPanel owner;

    AddActionListener(ListEditorPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent e) {
        owner.onAdd();
    }
}
