/*
 * Links the add, remove and move buttons of a list editor to the owner's secondary-entry list.
 * After each change it refreshes the panel so the table shows the new state.
 */
package obrilia;

import javax.swing.JTable;

class PageTableActions extends ListEditorPanel {
    final FunctionEditorPanel panel;

    PageTableActions(FunctionEditorPanel panel, JTable table, int buttonRow) {
        super(table, buttonRow);
        this.panel = panel;
    }

    @Override
    protected void onAdd() {
        panel.owner.appendSecondary();
        panel.refresh();
    }

    @Override
    protected void onRemove(int rowToRemove) {
        panel.owner.removeSecondary(rowToRemove);
        panel.refresh();
    }

    /**
     * Here rowToRemove holds the row to move one place earlier; onMoveDown below uses it for the
     * row to move one place later.
     */
    @Override
    protected void onMoveUp(int rowToRemove) {
        panel.owner.moveSecondaryEarlier(rowToRemove);
        panel.refresh();
    }

    @Override
    protected void onMoveDown(int rowToRemove) {
        panel.owner.moveSecondaryLater(rowToRemove);
        panel.refresh();
    }
}
