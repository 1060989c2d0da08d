/*
 * Wraps a caller-supplied table in a scroll pane, with a vertical stack of add, remove, move-up
 * and move-down icon buttons on the right. The add button calls the subclass's onAdd. The other
 * three buttons and the table's selection model get listener objects that are given this panel
 * and, except for the selection forwarder, the table. updateButtons enables only the actions that
 * suit the current selection.
 */
package obrilia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public abstract class ListEditorPanel {

    private final JTable table;
    private final JButton addButton;
    private final JButton removeButton;
    private final JButton moveUpButton;
    private final JButton moveDownButton;
    private final JPanel panel;

    /**
     * buttonMargin is the height in pixels of an empty strut placed below the buttons.
     */
    protected ListEditorPanel(JTable table_, int buttonMargin) {

        this.table = table_;

        final JScrollPane scrollPane = new JScrollPane(table);

        panel = new JPanel(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);

        final JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

        addButton = createButton("/tango_16x16/list-add.png");
        removeButton = createButton("/tango_16x16/list-remove.png");
        moveUpButton = createButton("/tango_16x16/go-up.png");
        moveDownButton = createButton("/tango_16x16/go-down.png");

        addButton.addActionListener(new AddActionListener(this));
        removeButton.addActionListener(new RowSelectListener(this, table));
        moveUpButton.addActionListener(new MoveRowUpListener(this, table));
        moveDownButton.addActionListener(new MoveRowDownListener(this, table));

        buttonPanel.add(addButton);
        buttonPanel.add(removeButton);
        buttonPanel.add(moveUpButton);
        buttonPanel.add(moveDownButton);
        buttonPanel.add(Box.createVerticalStrut(buttonMargin));

        panel.add(buttonPanel, BorderLayout.EAST);

        // Nothing is selected yet at this point, so remove and both move buttons start disabled.
        updateButtons();

        table.getSelectionModel().addListSelectionListener(new SelectionForwarder(this));
    }

    protected abstract void onAdd();

    protected abstract void onRemove(int index);

    protected abstract void onMoveUp(int index);

    protected abstract void onMoveDown(int index);

    /**
     * The move checks use getSelectedRow, the lowest selected row. With 5 rows and row 4 selected,
     * move down is disabled and move up is enabled; with row 0 selected, move up is disabled.
     */
    final void updateButtons() {

        final boolean hasSelection = table.getSelectedRowCount() > 0;

        removeButton.setEnabled(hasSelection);
        moveUpButton.setEnabled(hasSelection && table.getSelectedRow() > 0);
        moveDownButton.setEnabled(hasSelection && table.getSelectedRow() < table.getRowCount() - 1);
    }

    /**
     * Loads the icon from the given classpath path; the zero margin keeps the button close to the
     * icon's size.
     */
    private JButton createButton(String url) {
        final JButton button = new JButton(new ImageIcon(getClass().getResource(url)));
        button.setMargin(new Insets(0, 0, 0, 0));
        return button;
    }

    public Component getComponent() {
        return panel;
    }
}
