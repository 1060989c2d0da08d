/*
 * Swing action, bound to Ctrl+F on the text panel, that shows the find bar and starts a search.
 */
package obrilia;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class OpenFindAction extends AbstractAction{
    final FindBarController findBar;

    OpenFindAction(FindBarController findBar) {
        this.findBar = findBar;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        findBar.openFindBar();
    }
}
