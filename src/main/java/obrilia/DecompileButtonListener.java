package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DecompileButtonListener implements ActionListener {
  final DecompilePanel owner;

  DecompileButtonListener(DecompilePanel owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    new DecompileWorker(this).execute();
  }
}
