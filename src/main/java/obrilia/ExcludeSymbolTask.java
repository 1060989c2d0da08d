package obrilia;

import com.google.common.collect.Sets;

class ExcludeSymbolTask extends BackgroundTask {
    final AsmOwner symbol;
    final FunctionRowTable table;

    ExcludeSymbolTask(FunctionRowTable table, AsmOwner symbol) {
        this.table = table;
        this.symbol = symbol;
    }

    protected Void excludeSymbol() {
        table.owner.project.decompile(Sets.newHashSet(symbol));
        return null;
    }

    @Override
    protected Object doInBackground() {
        return excludeSymbol();
    }
}
