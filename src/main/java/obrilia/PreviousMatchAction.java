/*
 * Swing action that moves the find bar to the previous match, wrapping from the first to the last.
 */
package obrilia;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class PreviousMatchAction
        extends AbstractAction {
    final FindBarController findBar;

    PreviousMatchAction(FindBarController findBar) {
        this.findBar = findBar;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        findBar.findPrevious();
    }
}
