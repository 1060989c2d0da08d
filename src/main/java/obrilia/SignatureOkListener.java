/*
 * Ok handler of the change-signature dialog: it stores the edited signature as the program's note
 * for the function captured when the dialog opened, then disposes the dialog, which ends the modal
 * wait.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

class SignatureOkListener implements ActionListener {
  final AsmOwner function;
  final FunctionEditorPanel signatureEditor;
  final JDialog dialog;
  final DecompilePanel owner;

  SignatureOkListener(DecompilePanel owner, AsmOwner function, FunctionEditorPanel signatureEditor, JDialog dialog) {
    this.owner = owner;
    this.function = function;
    this.signatureEditor = signatureEditor;
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    owner.program.setFunctionNote(function, signatureEditor.getFunction());
    dialog.dispose();
  }
}
