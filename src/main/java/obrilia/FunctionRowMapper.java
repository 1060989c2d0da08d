/*
 * Builds the 17-value table row for one FunctionStats entry in the function list. It looks up the
 * symbol's signature note on the program, then fills in row number, address, name, status, a
 * simple and a detailed signature, and eleven values read from the owning panel with column keys 4
 * through 14.
 */
package obrilia;

class FunctionRowMapper implements RowValuesProvider {
    final FunctionListPanel owner;

    FunctionRowMapper(FunctionListPanel panel) {
        owner = panel;
    }

    public Object[] toRow(int rowIndex, int columnCount, FunctionStats row) {
        Object[] values = new Object[17];
        AsmOwner symbol = row.getSymbol();
        MethodSignature signature = owner.program.findFunctionNote(symbol);
        int column = 0;
        values[column++] = rowIndex + 1;
        values[column++] = symbol.getAddress();
        values[column++] = symbol.getName();
        values[column++] = owner.getStatus(row);
        // A missing note gives empty strings in both signature columns.
        values[column++] = signature == null ? "" : (new MethodDescriber(null)).describeSimple(signature);
        values[column++] = signature == null ? "" : signature.getDetails();
        // The keys passed here run from 4 to 14 while the array slots run from 6 to 16, so a key
        // is not the slot index.
        values[column++] = owner.getColumnValue(row, 4);
        values[column++] = owner.getColumnValue(row, 5);
        values[column++] = owner.getColumnValue(row, 6);
        values[column++] = owner.getColumnValue(row, 7);
        values[column++] = owner.getColumnValue(row, 8);
        values[column++] = owner.getColumnValue(row, 9);
        values[column++] = owner.getColumnValue(row, 10);
        values[column++] = owner.getColumnValue(row, 11);
        values[column++] = owner.getColumnValue(row, 12);
        values[column++] = owner.getColumnValue(row, 13);
        values[column++] = owner.getColumnValue(row, 14);
        return values;
    }

    @Override
    public Object[] toRowValues(int rowIndex, int columnCount, Object row) {
        return this.toRow(rowIndex, columnCount, (FunctionStats) row);
    }
}
