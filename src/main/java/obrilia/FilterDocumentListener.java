/*
 * Reapplies the owning panel's row filter on every insertion, removal or attribute change in the
 * filter field's text.
 */
package obrilia;

import javax.swing.event.DocumentEvent;

class FilterDocumentListener extends SimpleDocumentListener {

    final FilterTablePanel owner;

    FilterDocumentListener(FilterTablePanel owner) {
        this.owner = owner;
    }

    protected void onChange(DocumentEvent e) {
        owner.applyFilter();
    }
}
