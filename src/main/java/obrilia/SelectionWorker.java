package obrilia;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

class SelectionWorker extends ThrowingSwingWorker {
    final FunctionListPanel owner;

    SelectionWorker(FunctionListPanel panel) {
        owner = panel;
    }

    protected Void applySelection() {
        // A TreeSet ordered by address also keeps just one of any symbols that compare equal under
        // that order.
        SortedSet symbols = new TreeSet<>(AsmOwner.ADDRESS_ORDER);
        Iterator rows = owner.table.getSelectedItems().iterator();

        while (rows.hasNext()) {
            FunctionStats row = (FunctionStats) rows.next();
            symbols.add(row.getSymbol());
        }

        owner.program.decompileAll(symbols);
        return null;
    }

    @Override
    protected Object runInBackground() {
        return applySelection();
    }
}
