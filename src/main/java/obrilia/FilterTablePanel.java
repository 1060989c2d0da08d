/*
 * Shows a list of items as a sortable, non-editable table, with a text filter bar underneath and a
 * corner button for hiding columns. The constructor builds the table from the rows through the
 * RowValuesProvider, then the filter bar, then the scroll pane. The columnVisible flags decide
 * which stored TableColumn objects sit in the column model, and the small listener classes call
 * back into showColumnMenu, updateColumns and applyFilter. A double-clicked cell is mapped back to
 * its model row and model column and handed to the subclass through onCellActivated. Callers
 * append to the shared rows list and then call addRow, or change an item and call refreshRow.
 */
package obrilia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public abstract class FilterTablePanel<T> {

    /**
     * Shared with the caller: model row i of the table is built from rows.get(i), so the list and
     * the table model must stay in step.
     */
    final List rows;
    private final RowValuesProvider rowValues;
    private final List columnNames;
    private final String itemName;

    /**
     * One flag per entry in columnNames, indexed by model column, and all start true; written by
     * ColumnToggleListener, read by updateColumns and viewToModelColumn.
     */
    final boolean[] columnVisible;

    /**
     * Defaults to itemName plus an "s", so "file" gives "files"; it is used only in the status
     * text.
     */
    private String pluralName;

    private JPanel mainPanel;
    JTable table;
    private JPanel filterBar;
    private JTextField filterField;
    private JLabel statusLabel;

    /**
     * Every TableColumn the table created, in model order, kept here so that columns removed from
     * the column model can be added back later.
     */
    private ArrayList columns;

    protected FilterTablePanel(List<T> rows, RowValuesProvider<T> rowValues, List columnNames, String itemName) {

        this.rows = rows;
        this.rowValues = rowValues;
        this.columnNames = columnNames;
        this.itemName = itemName;

        this.pluralName = itemName + "s";

        columnVisible = new boolean[columnNames.size()];
        for (int i = 0; i < columnVisible.length; i++)
            columnVisible[i] = true;

        // init runs inside the constructor, so a subclass's own fields are still unset while the
        // table and filter bar are built.
        init();
    }

    /**
     * Only status text written after this call uses the new name; the label is not refreshed here.
     */
    public void setPluralName(String pluralName) {
        this.pluralName = pluralName;
    }

    private void init() {

        // createTable must come first, because initFilter ends with updateStatus, which reads the
        // table's row sorter.
        createTable();

        initFilter();

        final JScrollPane scrollPane = createScrollPane();

        mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        mainPanel.add(filterBar, BorderLayout.SOUTH);
    }

    private JScrollPane createScrollPane() {

        final JScrollPane scrollPane = new JScrollPane(table);

        final JButton columnButton = new JButton(new ImageIcon(getClass().getResource("/column_icon.png")));
        columnButton.setBorderPainted(false);
        columnButton.addActionListener(new ColumnButtonListener(this, columnButton));
        scrollPane.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, columnButton);
        // Forcing the vertical scroll bar to always show keeps the space beside the column header
        // where the corner button is placed.
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        return scrollPane;
    }

    /**
     * Builds a fresh popup on each call, one check box per model column, and shows it at the
     * button's x and bottom edge, taken relative to mainPanel.
     */
    void showColumnMenu(JButton columnButton) {

        final JPopupMenu menu = new JPopupMenu();
        final boolean onlyOneVisible = onlyOneColumnVisible();

        for (int i = 0, columnNamesSize = columnNames.size(); i < columnNamesSize; i++) {
            final String name = (String) columnNames.get(i);
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(name, columnVisible[i]);
            // The item of the last visible column is disabled so every column can never be hidden;
            // with flags {true,false,false}, only the first item is greyed out.
            if (columnVisible[i] && onlyOneVisible)
                item.setEnabled(false);
            item.addActionListener(new ColumnToggleListener(this, i, item));
            menu.add(item);
        }

        menu.show(mainPanel, columnButton.getX(), columnButton.getY() + columnButton.getHeight());
    }

    /**
     * Returns true only for exactly one visible column, so zero visible columns also gives false.
     */
    private boolean onlyOneColumnVisible() {

        int count = 0;
        for (boolean b : columnVisible) if (b) count++;
        return count == 1;
    }

    private void initFilter() {

        filterField = new JTextField(12);
        // Every edit to the field refilters the table immediately, through FilterDocumentListener.
        filterField.getDocument().addDocumentListener(new FilterDocumentListener(this));
        statusLabel = new JLabel("");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        filterBar = new JPanel(new BorderLayout());

        final JLabel filterLabel = new JLabel("Filter: ");

        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(filterLabel, BorderLayout.WEST);
        panel.add(filterField, BorderLayout.EAST);

        filterBar.add(panel, BorderLayout.WEST);
        filterBar.add(statusLabel, BorderLayout.CENTER);
        filterBar.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

        // Sets the initial status text, while the table is still unfiltered.
        updateStatus();
    }

    final void applyFilter() {

        // Pattern.quote makes the typed text match literally, so characters such as . or * are not
        // regex syntax. With no column indices, a row is kept if the text is found anywhere in any
        // cell's string value, and an empty field keeps every row.
        final RowFilter filter = RowFilter.regexFilter(Pattern.quote(filterField.getText()));
        ((TableRowSorter) table.getRowSorter()).setRowFilter(filter);

        updateStatus();
    }

    private void updateStatus() {

        // itemCount is the model size and visibleCount the number of rows left after filtering; 10
        // items with 3 matches and a plural of "files" give "Showing 3 out of 10 files".
        final int itemCount = rows.size();
        final int visibleCount = ((TableRowSorter) table.getRowSorter()).getViewRowCount();
        // Any text at all counts as filtered, even text that still matches every row.
        final boolean filtered = !filterField.getText().isEmpty();

        final String description;

        if (itemCount == 0) {
            description = String.format("No %s", pluralName);

        } else if (itemCount == 1) {

            // A single item gets its own wording: no match, shown under a filter, or shown without
            // one.
            if (visibleCount == 0)
                description = String.format("No showing the one %s", itemName);
            else if (filtered)
                description = String.format("Showing the one %s", itemName);
            else
                description = String.format("Showing one %s", itemName);

        } else {

            // With several items and an empty field, visibleCount equals itemCount, so only the
            // total is shown.
            if (filtered)
                description = String.format("Showing %d out of %d %s", visibleCount, itemCount, pluralName);
            else
                description = String.format("Showing all %d %s", itemCount, pluralName);
        }

        statusLabel.setText(description);
    }

    private void createTable() {

        final Object[][] data = new Object[rows.size()][];
        final Object[] columnNames = this.columnNames.toArray();

        for (int i = 0; i < rows.size(); i++) {
            final Object r = rows.get(i);
            // The provider receives each item's index and the total count, so its values may
            // depend on the item's position.
            data[i] = rowValues.toRowValues(i, rows.size(), r);
        }

        // The same array is passed twice: once as the model's contents and once kept for
        // column-type lookup.
        final TableModel tableModel = new NonEditableTableModel(this, data, columnNames, data);
        table = new JTable(tableModel);
        // Double-clicks reach onCellActivated through RowDoubleClickListener.
        table.addMouseListener(new RowDoubleClickListener(this));
        // applyFilter and updateStatus later cast this sorter and use it, and it also gives
        // sorting by column.
        final TableRowSorter sorter = new TableRowSorter(table.getModel());
        table.setRowSorter(sorter);

        // Captures every column the JTable created from the model, in model order, before any are
        // removed.
        final Enumeration enumeration = table.getColumnModel().getColumns();
        columns = new ArrayList();
        while (enumeration.hasMoreElements()) {
            final TableColumn tc = (TableColumn) enumeration.nextElement();
            columns.add(tc);
        }

        // All flags are still true here, so every column is added back in order.
        updateColumns();
    }

    /**
     * Maps a view column to a model column by counting visible flags in model order, the same
     * order updateColumns adds columns in; with flags {true,false,true}, view 0 gives 0 and view 1
     * gives 2.
     */
    final int viewToModelColumn(int viewColumn) {

        int p = 0; // p = position

        for (int a = 0; a < columnVisible.length; a++) {
            if (columnVisible[a]) {
                if (viewColumn == p)
                    return a;
                p++;
            }
        }

        // Reached when viewColumn is negative or not less than the number of visible columns.
        throw new RuntimeException();
    }

    /**
     * Rebuilds the column model from scratch, so a column that is shown again returns to its model
     * position rather than being appended at the end.
     */
    final void updateColumns() {

        final TableColumnModel columnModel = table.getColumnModel();
        // Always removing index 0 empties the model without the indices shifting under the loop.
        while (columnModel.getColumnCount() > 0)
            columnModel.removeColumn(columnModel.getColumn(0));
        for (int i = 0; i < columnVisible.length; i++)
            if (columnVisible[i])
                columnModel.addColumn((TableColumn) columns.get(i));
    }

    /**
     * Receives the model item and the model column index of the cell that was double-clicked.
     */
    protected abstract void onCellActivated(T object, int column);

    public Component getComponent() {
        return mainPanel;
    }

    /**
     * row is a model index; the provider's fresh values overwrite each cell of that row in turn,
     * so a changed item is redrawn.
     */
    public void refreshRow(int row) {

        final Object[] data = rowValues.toRowValues(row, rows.size(), rows.get(row));

        for (int i = 0; i < data.length; i++) {
            final Object o = data[i];
            table.getModel().setValueAt(o, row, i);
        }
    }

    public ListSelectionModel getSelectionModel() {
        return table.getSelectionModel();
    }

    /**
     * Converts each selected view row to a model row before indexing rows, since sorting and
     * filtering make the two differ; the items come back in view order.
     */
    public List getSelectedItems() {
        final List items = new ArrayList();
        final int[] selectedRows = table.getSelectedRows();

        for (int selectedRow : selectedRows) {
            final int modelRow = table.convertRowIndexToModel(selectedRow);
            final Object item = rows.get(modelRow);
            items.add(item);
        }

        return items;
    }

    /**
     * Expects the caller to have already appended exactly one item to rows, and inserts that last
     * item as the last model row; with 4 model rows and 5 items, row 4 is inserted.
     */
    public void addRow() {

        final DefaultTableModel model = (DefaultTableModel) table.getModel();
        assert rows.size() == model.getRowCount() + 1;
        final int row = rows.size() - 1;
        model.insertRow(row, rowValues.toRowValues(row, rows.size(), rows.get(row)));
        // The item count has changed, so the status text is rebuilt.
        updateStatus();
    }
}
