/*
 * Checks each name field edit against the builder and marks invalid names with a red border.
 */
package obrilia;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

class NameDocumentListener extends SimpleDocumentListener
{
	final FunctionEditorPanel panel;

	NameDocumentListener(FunctionEditorPanel panel)
	{
		this.panel = panel;
	}

	@Override
	protected void onChange(DocumentEvent e) {
		if (panel.owner.isValidName(panel.nameField.getText())) {
			panel.nameField.setBorder(null);
			// Deferred because refresh may set the field's text, which a document forbids during
			// its own change notification.
			SwingUtilities.invokeLater(new ApplyNameTask(this));
		} else {
			panel.nameField.setBorder(BorderFactory.createLineBorder(Color.RED));
		}
	}
}
