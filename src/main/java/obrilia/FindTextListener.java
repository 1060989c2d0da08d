/*
 * Reruns the find bar's search on every change to the document it is attached to.
 */
package obrilia;

import javax.swing.event.DocumentEvent;

class FindTextListener extends SimpleDocumentListener {
    final FindBarController findBar;

    FindTextListener(FindBarController findBar) {
        this.findBar = findBar;
    }

    @Override
    protected void onChange(DocumentEvent event) {
        findBar.search();
    }
}
