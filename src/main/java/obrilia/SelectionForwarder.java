/*
 * Calls the list editor's updateButtons on every selection change, including intermediate
 * adjusting events, so the button states follow the selection.
 */
package obrilia;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionForwarder implements ListSelectionListener {
  final ListEditorPanel target;

  SelectionForwarder(ListEditorPanel target) {
    this.target = target;
  }

  public void valueChanged(ListSelectionEvent e) {
    target.updateButtons();
  }
}
