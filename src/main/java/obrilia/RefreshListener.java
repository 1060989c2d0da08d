/*
 * Checkbox handler that re-renders the selected function so that changed print options take
 * effect.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshListener implements ActionListener {
  final DecompilePanel owner;

  RefreshListener(DecompilePanel owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    owner.showDecompilation();
  }
}
