package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies a Simplifier that looks only at the node it is given to every node of a tree: the
 * children first, then the node rebuilt from the new children.
 */
public class ExprRewriter implements Simplifier {

    private final Simplifier simplifier;

    public ExprRewriter(Simplifier simplifier) {
        this.simplifier = simplifier;
    }

    @Override
    public Expression2 simplify(Expression2 expr) {
        Expression2 node = expr;
        if (expr instanceof CompositeExpr) {
            CompositeExpr composite = (CompositeExpr) expr;
            List children = new ArrayList();
            boolean differs = false;
            for (int i = 0; i < composite.childCount(); i++) {
                Expression2 oldChild = composite.getChild(i);
                Expression2 newChild = simplify(oldChild);
                // Compared by identity: only a new child object counts as a change.
                differs |= newChild != oldChild;
                children.add(newChild);
            }
            // Unchanged subtrees keep their original node, without a rebuild.
            if (differs) {
                node = NodeFactory.INSTANCE.newNodeFromCollection(expr.getClass(), children);
                // The rebuilt node takes the traits of the node it replaces.
                node.addEqualTrait(expr);
            }
        }
        // Runs on every node after its children, whether rebuilt or not. Its result is not walked
        // again.
        return simplifier.simplify(node);
    }

    @Override
    public String toString() {
        return "ExprRewriter(" + simplifier + ")";
    }
}
