/*
 * Does its work in collect, adding to the shared set the registers LinePreprocessor finds in the
 * lines plus the data and label addresses from the owner's registersTable; expand returns null, so
 * it rewrites nothing.
 */
package obrilia;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

class SymbolSetCollector extends LinePattern {
    private final Set collected;
    final M68kOptimizer owner;

    SymbolSetCollector(M68kOptimizer owner, Set collected) {
        super("^does not exists$");
        this.owner = owner;
        this.collected = collected;
    }

    @Override
    protected PatternResult expand(List lines, int atLine, AsmLine line) {return null;}
    @Override
    protected void collect(List lines) {
        Set set1 = LinePreprocessor.collectRegisters(lines);
        SortedSet set2 = this.owner.registersTable.getDataAddresses();
        this.collected.addAll(set1);
        this.collected.addAll(set2);
        this.collected.addAll(this.owner.registersTable.getLabelAddresses());
    }
}
