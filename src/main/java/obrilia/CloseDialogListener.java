/*
 * Cancel handler for the change-signature dialog: it disposes the dialog without storing the
 * edited signature, which ends the modal wait.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class CloseDialogListener implements ActionListener {
  final JDialog dialog;
  final DecompilePanel owner;

  CloseDialogListener(DecompilePanel owner, JDialog dialog) {
    this.owner = owner;
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    dialog.dispose();
  }
}
