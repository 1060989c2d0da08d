/*
 * Toolbar actions for the parameter table: each add, remove or move edits the builder's primary
 * list at the given row, then refresh redisplays the rebuilt signature.
 */
package obrilia;

import javax.swing.JTable;

class ParamToolbar extends ListEditorPanel
{
	final FunctionEditorPanel panel2;

	ParamToolbar(FunctionEditorPanel panel, JTable table, int spacing)
	{
		super(table, spacing);
		this.panel2 = panel;
	}

	@Override
	protected void onAdd() {
		panel2.owner.appendPrimary();
		panel2.refresh();
	}

	@Override
	protected void onRemove(int row) {
		panel2.owner.removePrimary(row);
		panel2.refresh();
	}

	@Override
	protected void onMoveUp(int row) {
		panel2.owner.movePrimaryEarlier(row);
		panel2.refresh();
	}

	@Override
	protected void onMoveDown(int row) {
		panel2.owner.movePrimaryLater(row);
		panel2.refresh();
	}
}
