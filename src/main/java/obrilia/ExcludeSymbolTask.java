package obrilia;

import com.google.common.collect.Sets;

class ExcludeSymbolTask extends ThrowingSwingWorker {
    final AsmOwner symbol;
    final FunctionRowTable table;

    ExcludeSymbolTask(FunctionRowTable table, AsmOwner symbol) {
        this.table = table;
        this.symbol = symbol;
    }

    protected Void excludeSymbol() {
        table.owner.program.decompileAll(Sets.newHashSet(symbol));
        return null;
    }

    @Override
    protected Object runInBackground() {
        return excludeSymbol();
    }
}
