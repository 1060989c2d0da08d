/*
 * Table of call references whose clicks navigate. A click or activation on either call column or
 * either result column posts a GuiTarget with that side's address on the owning panel's bus; other
 * columns, such as the row number, post nothing.
 */
package obrilia;

import java.util.List;

class CallReferenceTable extends FilterTablePanel<CallConstraint> {
  final CallReferencesPanel owner;

  CallReferenceTable(CallReferencesPanel owner, List<CallConstraint> rows, RowValuesProvider<CallConstraint> values,
                     List<String> columns, String objectName) {
    super(rows, values, columns, objectName);
    this.owner = owner;
  }

  protected void onCellClicked(CallConstraint constraint, int column) {
    if (column == 1 || column == 2) {
      Address address = constraint.getCall().getAddress();
      owner.bus.post(new GuiTarget(address));
    } else if (column == 3 || column == 4) {
      Address address = constraint.getResult().getAddress();
      owner.bus.post(new GuiTarget(address));
    }
  }

  @Override
  protected void onCellActivated(CallConstraint object, int column) {
    onCellClicked(object, column);
  }
}
