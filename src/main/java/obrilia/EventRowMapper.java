/*
 * Turns one TimestampedName event into a four-value table row of one-based row number, timestamp,
 * source and name, for the events panel's table.
 */
package obrilia;

class EventRowMapper implements RowValuesProvider {
    final EventsPanel owner;

    EventRowMapper(EventsPanel panel) {
        owner = panel;
    }

    public Object[] toRow(int rowIndex, int columnCount, TimestampedName event) {
        Object[] values = new Object[4];
        values[0] = rowIndex + 1;
        values[1] = event.getTimestamp();
        values[2] = event.getSource();
        values[3] = event.getName();
        return values;
    }

    @Override
    public Object[] toRowValues(int rowIndex, int columnCount, Object row) {
        // Casts the row first, so any object other than a TimestampedName throws
        // ClassCastException.
        return this.toRow(rowIndex, columnCount, (TimestampedName) row);
    }
}
