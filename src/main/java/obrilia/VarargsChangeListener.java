/*
 * Writes the varargs checkbox state to the builder via setStrict, then refreshes; refresh enables
 * the box only for an enabled builder, as the assertion expects.
 */
package obrilia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class VarargsChangeListener implements ChangeListener
{
	final FunctionEditorPanel panel;

	VarargsChangeListener(FunctionEditorPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		assert panel.owner.isEnabled();
		panel.owner.setStrict(panel.varargsBox.isSelected());
		panel.refresh();
	}
}
