/*
 * Swing action that hides the find bar by calling closeFindBar on the controller it was built
 * with.
 */
package obrilia;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CloseFindAction extends AbstractAction {
    final FindBarController findBar;

    CloseFindAction(FindBarController findBar) {
        this.findBar = findBar;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        findBar.closeFindBar();
    }
}
