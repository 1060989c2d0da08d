/*
 * Closes the find bar whenever the component it listens to loses keyboard focus, by calling
 * closeFindBar.
 */
package obrilia;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class CloseOnFocusLostListener
        extends FocusAdapter {

    final FindBarController findBar;

    CloseOnFocusLostListener(FindBarController findBar) {
        this.findBar = findBar;
    }

    @Override
    public void focusLost(FocusEvent event) {
        findBar.closeFindBar();
    }
}
