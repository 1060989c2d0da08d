/*
 * Return-value table whose edits are committed only when the owner accepts the value for that
 * column.
 */
package obrilia;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;

class ReturnTable extends JTable
{
	final FunctionEditorPanel panel;

	ReturnTable(FunctionEditorPanel panel)
	{
		this.panel = panel;
	}

	/**
	 * Rejects the change after pressing enter, if it's invalid
	 */
	@Override
	public void editingStopped(ChangeEvent e) {
		// The cast requires DefaultCellEditor editors; the panel's model has three columns, so any
		// other editing column throws.
		final DefaultCellEditor source = (DefaultCellEditor) e.getSource();
		final String newValue = source.getCellEditorValue().toString();
		final int column = panel.returnTable.getEditingColumn();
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
		// Without super.editingStopped the edit is not committed and the editor stays open.
		if (validValue) {
			super.editingStopped(e);
		}
	}
}
