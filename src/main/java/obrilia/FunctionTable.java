/*
 * Treats an activated cell's value as a function and posts a GuiTarget for its address on the
 * owning SymbolsPanel's bus; the offset within the line is ignored.
 */
package obrilia;

import java.util.List;

class FunctionTable extends FilterTablePanel {
	final SymbolsPanel owner;
	
	FunctionTable(SymbolsPanel owner, List list, RowValuesProvider rowBuilder, List columnNames, String entityName) {
		super(list, rowBuilder, columnNames, entityName);
		this.owner = owner;
	}

	protected void onRowActivated(AsmOwner function, int offsetInLine) {
		owner.bus.post(new GuiTarget(function.getAddress()));
	}

	@Override
	protected void onCellActivated(Object value, int offsetInLine) {
		onRowActivated((AsmOwner) value, offsetInLine);
	}
}
