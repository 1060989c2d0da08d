/*
 * When the comment area loses focus, passes its full text and the function currently selected in
 * the combo box to the program's renameFunction.
 */
package obrilia;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class CommentFocusListener extends FocusAdapter {
  final DecompilePanel owner;

  CommentFocusListener(DecompilePanel owner) {
    this.owner = owner;
  }

  public void focusLost(FocusEvent e) {
    AsmOwner selected = (AsmOwner) owner.functionSelector.getSelectedItem();
    owner.program.renameFunction(selected, owner.commentArea.getText());
  }
}
