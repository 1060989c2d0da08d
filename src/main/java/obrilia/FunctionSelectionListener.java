/*
 * Combo-box handler: every action on the function selector, including programmatic selection,
 * refreshes the panel's signature and comment header.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FunctionSelectionListener implements ActionListener {
  final DecompilePanel owner;

  FunctionSelectionListener(DecompilePanel owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    owner.onSelectionChanged();
  }
}
