package obrilia;

import java.util.ArrayList;
import java.util.List;

public abstract class TreeWalker {

    /**
     * Invoke the visitor at each node.
     * @param nodes the nodes to visit
     */
    public final void visitAll(List nodes) {
        // The list is cast unchecked; a non-Expression2 element fails with ClassCastException when
        // reached.
        for (Expression2 e : (List<Expression2>) nodes) {
            visit(e);
        }
    }

    /**
     * Invoke the visitor at the given node and recursively at its
     * subnodes.
     * @param node the node at which to start the visiting
     */
    public final void visit(Expression2 node) {
        /* The path from the root node of the current visiting operation
         * to the current node. */
        List path = new ArrayList();
        // The path holds only composite ancestors of the current node; each level pushes itself
        // before its children and pops itself afterwards, so it is empty again on return.
        visitRecursive(node, path);
        assert path.isEmpty();
    }

    private void visitRecursive(Expression2 node, List path) {
        if (node instanceof CompositeExpr) {
            CompositeExpr composite = (CompositeExpr) node;
            path.add(composite);
            for (int i = 0; i < composite.childCount(); i++) {
                Expression2 operand = composite.getChild(i);
                visitRecursive(operand, path);
            }
            // The composite is removed before its own visitNode call, so visitors see a parent
            // only after all of its children and the path never contains the node itself.
            path.remove(composite);
            visitNode(node, path);
        } else {
            visitNode(node, path);
        }
    }

    /**
     * This method is called at each node of the tree.
     * @param node the node being visited
     * @param path the path of the node in the tree
     */
    protected abstract void visitNode(Expression2 node, List path);

}
