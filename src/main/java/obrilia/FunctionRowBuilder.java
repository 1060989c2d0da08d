/*
 * Turns a function into one table row: a 1-based row number, then its address, name, kind and
 * origin. The column argument is not used.
 */
package obrilia;

class FunctionRowBuilder implements RowValuesProvider {
	final SymbolsPanel owner;
	
	FunctionRowBuilder(SymbolsPanel owner) {
		this.owner = owner;
	}
	
    public Object[] buildRow(int row, int col, AsmOwner function) {
		return new Object[] {row+1, function.getAddress(), function.getName(), function.getKind(), function.getOrigin()};
	}

	@Override
	public Object[] toRowValues(int row, int col, Object value) {
		return buildRow(row, col, (AsmOwner) value);
	}
}
