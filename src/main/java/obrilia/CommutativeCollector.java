/*
 * Walks trees through TreeWalker and gathers each Register node whose isBase() holds into the
 * public commutativeNodes HashSet, where equal nodes collapse into one entry.
 */
package obrilia;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CommutativeCollector extends TreeWalker {

    public final Set commutativeNodes = new HashSet();

    @Override
    protected void visitNode(Expression2 node, List path) {
        if (node instanceof Register) {
            Register r = (Register) node;
            if (r.isBase()) {
                commutativeNodes.add(node);
            }
        }
    }

}
