/*
 * Does its work in collect, passing the lines and the shared set to the owner's collectLabels;
 * expand returns null, so this pattern never rewrites a line.
 */
package obrilia;

import java.util.List;
import java.util.Set;

class LabelCollector extends LinePattern {
    private final Set collected;
    final M68kOptimizer owner;

    LabelCollector(M68kOptimizer owner, Set collected) {
        super("^does not exists$");
        this.owner = owner;
        this.collected = collected;
    }

    @Override
    protected void collect(List lines) {
        this.owner.collectLabels(lines, this.collected);
    }

    @Override
    protected PatternResult expand(List lines, int atLine, AsmLine line) {return null;}
}
