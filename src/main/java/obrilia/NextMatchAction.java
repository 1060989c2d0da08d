/*
 * Swing action that advances the find bar to the next match, wrapping from the last to the first.
 */
package obrilia;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NextMatchAction
        extends AbstractAction {
    final FindBarController findBar;

    NextMatchAction(FindBarController findBar) {
        this.findBar = findBar;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        findBar.findNext();
    }
}
