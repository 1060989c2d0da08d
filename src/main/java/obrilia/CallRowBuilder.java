/*
 * Builds the five cells of a call-reference row from the owning panel: columns 1 and 2 from the
 * call side, 3 and 4 from the result side.
 */
package obrilia;

class CallRowBuilder implements RowValuesProvider<CallConstraint> {
  final CallReferencesPanel owner;

  CallRowBuilder(CallReferencesPanel owner) {
    this.owner = owner;
  }

  public Object[] buildRow(int sequence, int totalRows, CallConstraint entry) {
    Object[] row = new Object[5];
    // Shifts the zero-based index so the Row column starts at 1; index 0 shows 1.
    row[0] = sequence + 1;
    row[1] = owner.toAddress(entry);
    row[2] = owner.toFunctionName(entry);
    row[3] = owner.fromAddress(entry);
    row[4] = owner.fromFunctionName(entry);
    return row;
  }

  @Override
  public Object[] toRowValues(int rowIndex, int total, CallConstraint item) {
    return buildRow(rowIndex, total, item);
  }
}
