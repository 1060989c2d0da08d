package obrilia;

import java.util.List;

class FunctionRowTable extends FilterTablePanel {
    final FunctionListPanel owner;

    FunctionRowTable(FunctionListPanel panel, List rows, RowValuesProvider provider, List columns, String itemName) {
        super(rows, provider, columns, itemName);
        owner = panel;
    }

    protected void handleRowAction(FunctionStats row, int column) {
        AsmOwner symbol = row.getSymbol();
        // The clicked column is ignored; only the row decides the action.
        if (row.getResult() != null) {
            owner.bus.post(new SymbolSelectedEvent(symbol));
        } else {
            (new ExcludeSymbolTask(this, symbol)).execute();
        }
        owner.bus.post(new GuiTarget(symbol.getAddress()));
    }

    @Override
    protected void onCellActivated(Object row, int column) {
        this.handleRowAction((FunctionStats) row, column);
    }
}
