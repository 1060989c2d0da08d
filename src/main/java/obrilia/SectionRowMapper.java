/*
 * Turns one Section into a six-value row of row number, start address, size, name, type and
 * read-only flag, matching the six column titles the sections panel gives its table.
 */
package obrilia;

class SectionRowMapper implements RowValuesProvider {
    final SectionsPanel owner;

    SectionRowMapper(SectionsPanel panel) {
        owner = panel;
    }

    public Object[] toRow(int rowIndex, int columnCount, Section section) {
        Object[] values = new Object[6];
        values[0] = rowIndex + 1;
        values[1] = section.getStart();
        values[2] = section.getSize();
        values[3] = section.getName();
        values[4] = section.getType();
        values[5] = section.isReadOnly();
        return values;
    }

    @Override
    public Object[] toRowValues(int rowIndex, int columnCount, Object row) {
        return this.toRow(rowIndex, columnCount, (Section) row);
    }
}
