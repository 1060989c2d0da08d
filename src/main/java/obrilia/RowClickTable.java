/*
 * Table of timestamped names for an EventsPanel; cell activation is routed to onRowClicked with
 * the row object and column, and a subclass may override that method.
 */
package obrilia;

import java.util.List;

class RowClickTable extends FilterTablePanel<TimestampedName> {
  final EventsPanel owner;

  RowClickTable(EventsPanel owner, List<TimestampedName> rows, RowValuesProvider<TimestampedName> values,
                List<String> columns, String objectName) {
    super(rows, values, columns, objectName);
    this.owner = owner;
  }

  protected void onRowClicked(TimestampedName object, int column) {
  }

  @Override
  protected void onCellActivated(TimestampedName object, int column) {
    onRowClicked(object, column);
  }
}
