package obrilia;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A NodeFactory constructs tree nodes.
 * <p>
 * Creation of the new nodes is performed by reflective method calls to
 * the creators constructor.
 * </p>
 */
public class NodeFactory {

    public static final NodeFactory INSTANCE = new NodeFactory();

    public Expression2 newNode(Class type,
        Expression2... children)
    {
        return newNodeFromCollection(type, Arrays.asList(children));
    }

    public Expression2 newNodeFromCollection(Class type,
        Collection children)
    {
        // An empty collection is accepted only as a NodeList, so leaf nodes must be requested
        // explicitly.
        if (!(children instanceof NodeList) && children.isEmpty()) {
            /* No children provided for new node. */
            throw new RuntimeException(
                "No children for the construction of " + type + " provided.");
        }

        try {
            // The node class needs a public constructor taking a Collection; any reflective
            // failure is rethrown wrapped.
            Constructor c = type.getConstructor(Collection.class);
            return (Expression2) c.newInstance(children);
        } catch (Exception e) {
            throw new RuntimeException(
                "Failed to construct new instance of " + type
                    + " with " + children + ".", e);
        }
    }

    /**
     * Creates a node like the given phi node but without the given
     * children.
     * @param node the node to reduce
     * @param remove the children to remove
     * @return the reduced node
     */
    public static Expression2 withoutChildren(Phi node, Collection remove)
    {
        if (remove.isEmpty()) {
            return node;
        }
        List children = new ArrayList(node.getChildren());
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            Expression2 child = (Expression2) it.next();
            if (remove.contains(child)) {
                it.remove();
                // Matched children are also removed from the caller's collection, so each entry
                // removes at most one child occurrence.
                remove.remove(child);
            }
        }
        if (node.childCount() == children.size()) {
            return node;
        }

        Expression2 newNode;
        // No children left gives a VoidExpression, and one child replaces the phi itself.
        if (children.isEmpty()) {
            newNode = new VoidExpression();
        } else if (children.size() == 1) {
            newNode = (Expression2) children.iterator().next();
        } else  {
            newNode = new Phi(children);
        }

        return newNode;
    }

}
