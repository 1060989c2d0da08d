package obrilia;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

class SelectionWorker extends BackgroundTask {
    final DecompileAction owner;

    SelectionWorker(DecompileAction action) {
        owner = action;
    }

    protected Void applySelection() {
        SortedSet symbols = new TreeSet<>(AsmOwner.COMPARATOR);
        Iterator rows = owner.owner.table.getSelectedItems().iterator();

        while (rows.hasNext()) {
            FunctionRow row = (FunctionRow) rows.next();
            symbols.add(row.getSymbol());
        }

        owner.owner.project.decompile(symbols);
        return null;
    }

    @Override
    protected Object doInBackground() {
        return applySelection();
    }
}
