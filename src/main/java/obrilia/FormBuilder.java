/*
 * Builds a two-column form panel on a GridBagLayout, with a label in column 0 and a component in
 * column 1 on each row. A row counter advances with every addRow or addSpacer, so rows appear in
 * call order. getComponent returns the panel for embedding, and an optional title adds an etched
 * titled border.
 */
package obrilia;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class FormBuilder {
    private final JPanel panel = new JPanel();
    /**
     * Next free grid row; it starts at 0 and grows by one per row or spacer.
     */
    private int rowIndex;

    public FormBuilder(@Nullable String title) {
        panel.setLayout(new GridBagLayout());
        if (title != null) {
            panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));
        }
    }

    public void addRow(String label, Component component) {
        JLabel labelField = new JLabel();
        labelField.setText(label);
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = rowIndex;
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        // ipadx widens the label by 4 pixels of internal padding.
        labelConstraints.ipadx = 4;
        panel.add(labelField, labelConstraints);
        GridBagConstraints fieldConstraints = new GridBagConstraints();
        fieldConstraints.gridx = 1;
        fieldConstraints.gridy = rowIndex;
        // A weightx of 1.0 gives the field column all extra horizontal space, and HORIZONTAL fill
        // stretches the field across it.
        fieldConstraints.weightx = 1.0;
        fieldConstraints.anchor = GridBagConstraints.WEST;
        fieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        fieldConstraints.insets = new Insets(2, 0, 2, 0);
        panel.add(component, fieldConstraints);
        rowIndex++;
    }

    public Component getComponent() {
        return panel;
    }

    public void addLabel(String label, String value) {
        JLabel valueField = new JLabel(value);
        // deriveFont(PLAIN) drops any bold style the look and feel gives labels, so the value
        // reads differently from its label.
        valueField.setFont(valueField.getFont().deriveFont(Font.PLAIN));
        addRow(label, valueField);
    }

    public void addTextField(String label, String value) {
        JTextField field = new JTextField(value);
        // The field is not editable, so its value can still be selected and copied but not
        // changed.
        field.setEditable(false);
        addRow(label, field);
    }

    public void addSpacer() {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = rowIndex;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.ipadx = 4;
        // Spans both columns and takes a row of its own as a 10-pixel vertical gap.
        constraints.gridwidth = 2;
        panel.add(Box.createVerticalStrut(10), constraints);
        rowIndex++;
    }
}
