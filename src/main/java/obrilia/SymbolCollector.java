/*
 * Serves as a collection step rather than a rewrite: its pattern is not meant to match any
 * mnemonic, and expand returns null in every case. collect adds the registers found in the lines,
 * plus the data and label addresses from the program's register table, to the label set passed in
 * by the caller.
 */
package obrilia;

import java.util.List;
import java.util.Set;
import java.util.SortedSet;

class SymbolCollector extends BaseRule {
    final Ia32ArrayRules program;
    private final Set labels;

    SymbolCollector(Ia32ArrayRules program, Set labels) {
        super("^does not exists$");
        this.program = program;
        this.labels = labels;
    }

    @Override
    protected PatternResult expand(List allLines, int index, AsmLine line) {
        return null;
    }

    @Override
    protected void collect(List lines) {
        // The caller owns the labels set and receives these entries directly, since collect
        // returns nothing.
        Set registers = LinePreprocessor.collectRegisters(lines);
        SortedSet names = program.registersTable.getDataAddresses();
        labels.addAll(registers);
        labels.addAll(names);
        labels.addAll(program.registersTable.getLabelAddresses());
    }


}
