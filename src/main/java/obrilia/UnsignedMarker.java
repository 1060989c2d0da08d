/*
 * Wraps one non-boolean child to tag it as unsigned. The node is never simplified: simplifyImpl
 * returns it unchanged. Its kind name is MARKER_UNSIGNED.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Marks its operand as unsigned.
 */
public final class UnsignedMarker extends CompositeExpr {

    public UnsignedMarker(Collection list) {
        super(list);
        register();
    }

    public UnsignedMarker(Expression2 expr) {
        super(expr);
        register();
    }

    public String getKindName() {
        return "MARKER_UNSIGNED";
    }

    protected Expression2 simplifyImpl(List children) {
        return this;
    }

    public ChildrenKind getChildrenKind() {
        return ChildrenKind.CHILDREN_NO_BOOLS;
    }

    public ArityKind arity() {
        return ArityKind.EXACTLY_ONE;
    }
}
