/*
 * Sections table whose cell activations cast the row to Section and then do nothing.
 */
package obrilia;

import java.util.List;

class SectionTable extends FilterTablePanel {
    final SectionsPanel owner;

    SectionTable(SectionsPanel panel, List rows, RowValuesProvider provider, List columns, String itemName) {
        super(rows, provider, columns, itemName);
        owner = panel;
    }

    /**
     * Empty handler: clicking a section has no action.
     */
    protected void onCellClicked(Section section, int column) {
    }

    @Override
    protected void onCellActivated(Object row, int column) {
        this.onCellClicked((Section) row, column);
    }
}
