/*
 * Base for two-operand nodes with non-boolean children and no simplification of their own, so
 * simplifyImpl always returns this. Both constructors register the node after the superclass has
 * stored its children.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Base class for binary operations.
 */
public abstract class BinaryOp extends CompositeExpr {

    protected BinaryOp(Collection collection) {
        super(collection);
        register();
    }

    protected BinaryOp(Expression2 expr1, Expression2 expr2) {
        super(expr1, expr2);
        register();
    }

    protected Expression2 simplifyImpl(List children) {
        return this;
    }

    public ChildrenKind getChildrenKind() {
        return ChildrenKind.CHILDREN_NO_BOOLS;
    }

    public ArityKind arity() {
        return ArityKind.EXACTLY_TWO;
    }
}
