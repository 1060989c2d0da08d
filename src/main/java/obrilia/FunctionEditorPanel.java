/*
 * Builds a form for editing a method signature held by a RecordBuilder: name, varargs,
 * callee-pops, parameter and return tables, and a read-only signature text. Every listener writes
 * its change into the builder and calls refresh, which rebuilds the signature with build() and
 * repopulates the widgets only when the result differs from the one last shown. The constructor
 * must build the widgets before the first refresh, which always populates them because function
 * starts null.
 */
package obrilia;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * Holds the controls for a MethodSignature during construction.
 */
public class FunctionEditorPanel
{
	final RecordBuilder owner;
	/**
	 * Last signature shown; refresh compares against it to skip redundant updates.
	 */
	MethodSignature function;
	private JPanel panel;
	JTextField nameField;
	JCheckBox varargsBox;
	JCheckBox calleePopsBox;
	JTable paramTable;
	JTable returnTable;
	private JTextField signatureField;

	public FunctionEditorPanel(RecordBuilder owner)
	{
		this.owner = owner;
		buildPanel();
		refresh();
	}

	final void refresh() {
		final MethodSignature mn = owner.build();
		// The comparison breaks listener loops: setting the widgets fires their listeners, which
		// call refresh again, and the cycle stops once the rebuilt signature equals this one.
		if (function == null || !function.equals(mn)) {
			function = mn;
			nameField.setText(mn.getName());
			varargsBox.setSelected(mn.isVarArgs());
			// The varargs box is editable only for an enabled builder, which VarargsChangeListener
			// asserts.
			varargsBox.setEnabled(owner.isEnabled());
			// Any positive callee-pops count shows as checked.
			calleePopsBox.setSelected(mn.getCalleePopsStack() > 0);
			refreshParams();
			refreshReturns();
			updateSignature();
		}
	}

	private void updateSignature() {
		// Describes the signature just stored in function, so it must run after function is
		// assigned.
		final String signature = new MethodDescriber(null).describeSimple(function);
		signatureField.setText(signature);
	}

	private void buildPanel() {
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		// Next grid row; labels go in column 0 and editors in column 1, while tables and their
		// labels span both columns on rows of their own.
		int y = 0;

		{ // name
			final GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y;
			c.anchor = GridBagConstraints.WEST;
			panel.add(new JLabel("Name"), c);

			nameField = new JTextField(15);
			nameField.getDocument().addDocumentListener(new NameDocumentListener(this));

			final GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 1;
			c2.gridy = y;
			c2.fill = GridBagConstraints.BOTH;
			panel.add(nameField, c2);
			y++;
		}
		{ // varargs
			final GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y;
			c.anchor = GridBagConstraints.WEST;
			panel.add(new JLabel("Takes varargs"), c);

			varargsBox = new JCheckBox();
			varargsBox.setText("");
			varargsBox.addChangeListener(new VarargsChangeListener(this));

			final GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 1;
			c2.gridy = y;
			c2.anchor = GridBagConstraints.WEST;
			panel.add(varargsBox, c2);
			y++;
		}
		{ // callee pops
			final GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y;
			c.anchor = GridBagConstraints.WEST;
			panel.add(new JLabel("Callee pops stack"), c);

			calleePopsBox = new JCheckBox();
			calleePopsBox.setText("");
			calleePopsBox.addChangeListener(new CalleePopsChangeListener(this));

			final GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 1;
			c2.gridy = y;
			c2.anchor = GridBagConstraints.WEST;
			panel.add(calleePopsBox, c2);
			y++;
		}
		{ // params
			final GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y;
			c.gridwidth = 2;
			panel.add(new JLabel("Parameter list"), c);
			y++;

			paramTable = new ParamTable(this);
			// Makes the table stop editing when it loses focus, so ParamTable's validation also
			// runs without pressing enter.
			paramTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			final GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 0;
			c2.gridy = y;
			c2.gridwidth = 2;
			final ListEditorPanel tableWithToolbar = new ParamToolbar(this,
					paramTable, 15);
			panel.add(tableWithToolbar.getComponent(), c2);
			y++;
		}
		{ // returns
			final GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y;
			c.gridwidth = 2;
			panel.add(new JLabel("Return values"), c);
			y++;

			returnTable = new ReturnTable(this);
			returnTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
			final GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 0;
			c2.gridy = y;
			c2.gridwidth = 2;
			final ListEditorPanel tableWithToolbar = new PageTableActions(this,
					returnTable, 0);
			panel.add(tableWithToolbar.getComponent(), c2);
			y++;
		}
		{ // signature
			final GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = y;
			c.gridwidth = 2;
			c.anchor = GridBagConstraints.WEST;
			panel.add(new JLabel("Signature"), c);

			signatureField = new JTextField(20);
			signatureField.setEditable(false);
			final GridBagConstraints c2 = new GridBagConstraints();
			c2.gridx = 1;
			c2.gridy = y;
			c2.fill = GridBagConstraints.BOTH;
			panel.add(signatureField, c2);
			y++;
		}
	}

	private void refreshParams() {
		final DefaultTableModel model = buildModel(function.getParams());
		// A new model is built on each refresh, so its edit listener must be attached again here.
		model.addTableModelListener(new PageTableEditListener(this));
		paramTable.setModel(model);
		// Sized after setModel so the row count reflects the new model.
		sizeTable(paramTable);
	}

	private void refreshReturns() {
		final DefaultTableModel model = buildModel(function.getResults());
		model.addTableModelListener(new SecondTableEditListener(this));
		returnTable.setModel(model);
		sizeTable(returnTable);
	}

	private DefaultTableModel buildModel(SlotList storages) {
		final Object[][] oo = new Object[storages.size()][];
		final MethodDescriber describer = new MethodDescriber(null);
		int i = 0;
		for (Slot sloId : (Iterable<Slot>) storages) {
			final VarRef store = sloId.getLocation();
			final String transferPlace;
			// Slots of kind UNKNOW show an empty transfer place instead of querying one.
			if (store.getKind() == OperandKind3.UNKNOW) {
				transferPlace = "";
			} else {
				transferPlace = store.getTransferPlace();
			}
			oo[i] = new Object[]{
					describer.describeType(sloId.getType()),
					sloId.getName(),
					transferPlace
			};
			i++;
		}
		// Rows match the three columns that ParamTable and ReturnTable validate; an empty slot
		// list yields a model with headers and no rows.
		return new DefaultTableModel(oo, new Object[]{"Type", "Name", "Transfer place"});
	}

	public Component getPanel() {
		return panel;
	}

	public static void sizeTable(JTable table) {
		int totalHeight = 0;
		// Sums each row's own height, so three rows of 16 pixels give a 48-pixel viewport and an
		// empty table gives 0; the width is kept.
		for (int i = 0; i < table.getRowCount(); i++) {
			final int rowHeight = table.getRowHeight(i);
			totalHeight += rowHeight;
		}

		table.setPreferredScrollableViewportSize(new Dimension(
				table.getPreferredScrollableViewportSize().width,
				totalHeight
		));
	}

	public MethodSignature getFunction() {
		return function;
	}
}
