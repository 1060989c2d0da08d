/*
 * Does its work in collect, appending all references the owner's findReferences returns for the
 * lines to the shared list; expand returns null, so it rewrites nothing.
 */
package obrilia;

import java.util.List;

class ReferenceCollector extends LinePattern {
    private final List collected;
    final M68kOptimizer owner;

    ReferenceCollector(M68kOptimizer owner, List collected) {
        super("^does not exists$");
        this.owner = owner;
        this.collected = collected;
    }

    @Override
    protected void collect(List lines) {
        this.collected.addAll(this.owner.findReferences(lines));
    }

    @Override
    protected PatternResult expand(List lines, int atLine, AsmLine line) {return null;}
}
