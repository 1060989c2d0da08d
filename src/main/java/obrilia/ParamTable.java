/*
 * Parameter table whose edits are committed only when the owner accepts the value for that column.
 */
package obrilia;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;

class ParamTable extends JTable
{
	final FunctionEditorPanel panel;

	ParamTable(FunctionEditorPanel panel)
	{
		this.panel = panel;
	}

	/**
	 * Rejects the change after pressing enter, if it's invalid
	 */
	@Override
	public void editingStopped(ChangeEvent e) {
		// The cast requires DefaultCellEditor editors; the model built by the panel has three
		// columns, so any other editing column throws.
		final DefaultCellEditor source = (DefaultCellEditor) e.getSource();
		final String newValue = source.getCellEditorValue().toString();
		final int column = panel.paramTable.getEditingColumn();
		final boolean validValue;
		if (column == 0) {
			// description
			validValue = panel.owner.isReservedName(newValue);
		} else if (column == 1) {
			// name
			validValue = panel.owner.isValidName(newValue);
		} else if (column == 2) {
			// transfer
			validValue = panel.owner.isSlotReference(newValue);
		} else {
			throw new RuntimeException();
		}
		// Skipping super.editingStopped leaves the edit uncommitted and the editor active.
		if (validValue) {
			super.editingStopped(e);
		}
	}
}
