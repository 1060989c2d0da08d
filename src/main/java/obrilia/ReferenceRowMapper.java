/*
 * Builds the six-value row for one AccessConstraint in the references table: row number, function
 * address and name, global address and name, and access type. Each value after the row number
 * comes from a lookup on the owning ReferencesPanel, which resolves symbols through the program's
 * symbol map.
 */
package obrilia;

class ReferenceRowMapper implements RowValuesProvider {
    final ReferencesPanel owner;

    ReferenceRowMapper(ReferencesPanel panel) {
        owner = panel;
    }

    public Object[] toRow(int rowIndex, int columnCount, AccessConstraint reference) {
        Object[] values = new Object[6];
        values[0] = rowIndex + 1;
        values[1] = owner.getFunctionAddress(reference);
        values[2] = owner.getFunctionName(reference);
        values[3] = owner.getGlobalAddress(reference);
        values[4] = owner.getGlobalName(reference);
        values[5] = owner.getAccessType(reference);
        return values;
    }

    @Override
    public Object[] toRowValues(int rowIndex, int columnCount, Object row) {
        return this.toRow(rowIndex, columnCount, (AccessConstraint) row);
    }
}
