package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FunctionListPanel extends BasePanel {
	public FunctionListPanel(EventBus b, JFrame f) {
		super(b, f);
	}

	@Subscribe
	public void onLoadFinished(LoadingFinishedEvent h) {
		// The assertion requires the load event to arrive on a thread other than the event
		// dispatch thread.
		assert !SwingUtilities.isEventDispatchThread();
		// createTable runs first because createButtonPanel attaches its listener to the table
		// field that createTable assigns.
		Component table = createTable();
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(createButtonPanel(), BorderLayout.NORTH);
		panel.add(table, BorderLayout.CENTER);
		SwingUtilities.invokeLater(() -> setContent(panel));
	}

	@Subscribe
	public void onSelectionChanged(FunctionDecompiledEvent holder) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				selectRow(holder.getValue());
			}
		});
	}

	private void selectRow(AsmOwner function) {
		for (int i = 0; i < rows.size(); i++) {
			FunctionStats row = (FunctionStats) rows.get(i);
			if (row.getFunction().getAddress().equals(function.getAddress())) {
				table.refreshRow(i);
				return;
			}
		}
		
		throw new RuntimeException();
	}

	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel();
		final JButton button = new JButton("Decompile selected");
		// The button is enabled only while at least one row is selected, checked again on each
		// selection change.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				button.setEnabled(!table.getSelectionModel().isSelectionEmpty());
			}
		});
		buttonPanel.add(button);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				new SelectionWorker(FunctionListPanel.this).execute();
			}
		});
		return buttonPanel;
	}

	private Component createTable() {
		rows = new ArrayList<>();
		for (AsmOwner function : (SortedSet<AsmOwner>) program.getSortedFunctions()) {
			FunctionStats row = program.getStats(function);
			rows.add(row);
		}
		
		FunctionRowMapper rowBuilder = new FunctionRowMapper(FunctionListPanel.this);
		List columns = FileUtils.listOf("Row", "Address", "Name", "Status", "Signature", "Sig. source", "# asm", "# stmts", "# loops", "# calls", "asm McCabe",
				"asm blocks", "asm exit blocks", "asm stmts", "asm calls", "asm builtins", "asm libcalls");
		table = new FunctionRowTable(this, rows, rowBuilder, columns, "function");
		return table.getComponent();
	}

	final Object getColumnValue(FunctionStats row, int col) {
		assert row != null;
		if (col >= 8) {
			int value;
			if (col == 8) {
				value = row.getLoopCount();
			} else if (col == 9) {
				value = row.getCallCount();
			} else if (col == 10) {
				value = row.getAsmMcCabe();
			} else if (col == 11) {
				value = row.getAsmBlockCount();
			} else if (col == 12) {
				value = row.getAsmExitBlockCount();
			} else if (col == 13) {
				value = row.getAsmStmtCount();
			} else if (col == 14) {
				value = row.getAsmCallCount();
			} else {
				throw new RuntimeException();
			}

			if (value == -1) {
				return "";
			} else {
				return value;
			}
		}

		DecompileResult result = row.getResult();
		if (result == null) {
			return "";
		}

		int value;
		if (col == 4) {
			value = result.getSignatureId();
		} else if (col == 5) {
			value = result.getSignatureSource();
		} else if (col == 6) {
			value = result.getAsmCount();
		} else if (col == 7) {
			value = result.getStmtCount();
		} else {
			throw new RuntimeException();
		}

		if (value == -1) {
			return "";
		} else {
			return value;
		}
	}

	String getStatus(FunctionStats row) {
		assert row != null;
		DecompileResult result = row.getResult();
		if (result == null) {
			return "--";
		} else if (result.getException() != null) {
			return "failed";
		} else {
			return "decompiled";
		}
	}
	
	private List rows;
	FilterTablePanel table;
	
}
