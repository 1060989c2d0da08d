/*
 * A table model that refuses every cell edit and reports Integer as a column's class when the
 * first row holds an Integer there, so the table sorts and renders that column as numbers.
 */
package obrilia;

import javax.swing.table.DefaultTableModel;

class NonEditableTableModel extends DefaultTableModel {

    final Object[][] data;
    final FilterTablePanel owner;

    NonEditableTableModel(FilterTablePanel owner, Object[][] data, Object[] columnNames, Object[][] data1) {
        super(data, columnNames);
        this.owner = owner;
        this.data = data1;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Class getColumnClass(int columnIndex) {

        // Type detection needs more than one row; with zero or one rows, every column falls back
        // to the superclass's class.
        if (data.length > 1) {

            final Class clazz = data[0][columnIndex].getClass();

            if (clazz.equals(Integer.class))
                return clazz;
        }

        return super.getColumnClass(columnIndex);
    }
}
