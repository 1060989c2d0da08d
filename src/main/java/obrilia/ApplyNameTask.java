/*
 * Queued after a valid name edit: stores the name field's text in the builder, then refreshes the
 * editor.
 */
package obrilia;

class ApplyNameTask implements Runnable
{
	final NameDocumentListener listener;

	ApplyNameTask(NameDocumentListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.panel.owner.setName(listener.panel.nameField.getText());
		listener.panel.refresh();
	}
}
