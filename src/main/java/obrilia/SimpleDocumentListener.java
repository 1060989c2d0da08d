package obrilia;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Collapses the three DocumentListener callbacks into one onChange, so subclasses react to
 * insertions, removals and attribute changes alike; the three are final and cannot be routed
 * differently.
 */
public abstract class SimpleDocumentListener implements DocumentListener {

    public final void insertUpdate(DocumentEvent e) {
        onChange(e);
    }

    public final void removeUpdate(DocumentEvent e) {
        onChange(e);
    }

    public final void changedUpdate(DocumentEvent e) {
        onChange(e);
    }

    protected abstract void onChange(DocumentEvent e);
}
