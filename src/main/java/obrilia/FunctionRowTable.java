package obrilia;

import java.util.List;

class FunctionRowTable extends FilterTablePanel {
    final FunctionListPanel owner;

    FunctionRowTable(FunctionListPanel panel, List rows, RowValuesProvider provider, List columns, String itemName) {
        super(rows, provider, columns, itemName);
        owner = panel;
    }

    protected void handleRowAction(FunctionRow row, int column) {
        AsmOwner symbol = row.getSymbol();
        if (row.getResult() != null) {
            owner.eventBus.post(new SymbolTarget(symbol));
        } else {
            (new ExcludeSymbolTask(this, symbol)).execute();
        }
        owner.eventBus.post(new GuiTarget(symbol.getAddress()));
    }

    @Override
    protected void onCellActivated(Object row, int column) {
        this.handleRowAction((FunctionRow) row, column);
    }
}
