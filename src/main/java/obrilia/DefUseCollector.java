/*
 * Splits the operands of a group of phi assignments into three sets: operands defined inside the
 * group, operands whose definitions depend on the group, and the rest.
 */
package obrilia;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class DefUseCollector {
    boolean changed;
    final Set defs;
    public String name;
    final VariableAnalyzer analysis;

    DefUseCollector(VariableAnalyzer analysis) {
        this.analysis = analysis;
        this.defs = new HashSet();
    }

    /**
     * Appends to the caller's three sets. Every entry in defs must be an Assignment whose value is
     * a Phi, and every operand that survives the first filter must be a Register. Example: defs
     * x1=phi(x0,x2) and x2=phi(x1,y) give defined {x1,x2}, which leaves x0 and y; if y's
     * definition depends on x1, y goes to deadPure and x0 to used.
     */
    public void classifyUses(Set defined, Set deadPure, Set used) {
        // Collect the phi targets and all phi operands
        final Set uses = new HashSet();
        for (Object obj : defs) {
            final Assignment assignment = (Assignment) obj;
            defined.add(assignment.getTarget());

            Phi phi = ((Phi) assignment.getValue());
            uses.addAll(phi.getChildren());
        }

        // Drop operands that are themselves phi targets
        for (Iterator iterator = uses.iterator(); iterator.hasNext();) {
            final Expression2 expr = (Expression2) iterator.next();

            if (defined.contains(expr))
                iterator.remove();
        }

        // Sweep remaining uses for things dependent on the phi targets
        for (Iterator iterator = uses.iterator(); iterator.hasNext(); ) {
            final Expression2 expr = (Expression2) iterator.next();
            final Expression2 def = analysis.findDefinition((Register) expr);

            boolean anyDefined = false;
            for (Object obj : defined) {
                if (def.dependsOn((Expression2) obj))
                    anyDefined = true;
            }

            // One dependent target is enough. Removing through the iterator keeps the sweep valid.
            if (anyDefined) {
                deadPure.add(expr);
                iterator.remove();
            }
        }

        used.addAll(uses);
    }
}
