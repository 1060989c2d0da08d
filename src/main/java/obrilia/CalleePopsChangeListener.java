/*
 * Passes the callee-pops checkbox state to the builder's updateSize and refreshes the editor;
 * refresh only repopulates when the built signature changed.
 */
package obrilia;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class CalleePopsChangeListener implements ChangeListener
{
	final FunctionEditorPanel panel;

	CalleePopsChangeListener(FunctionEditorPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		panel.owner.updateSize(panel.calleePopsBox.isSelected());
		panel.refresh();
	}
}
