package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChangeSignatureListener implements ActionListener {
  final DecompilePanel owner;

  ChangeSignatureListener(DecompilePanel owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    // Blocks until the modal dialog closes.
    owner.openChangeSignatureDialog();
  }
}
