/*
 * Wraps one non-boolean child to tag it as signed. The node is never simplified: simplifyImpl
 * returns it unchanged. Its kind name is MARKER_SIGNED.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Marks its operand as signed.
 */
public final class SignedMarker extends CompositeExpr {

    public SignedMarker(Collection list) {
        super(list);
        register();
    }

    public SignedMarker(Expression2 expr) {
        super(expr);
        register();
    }

    public String getKindName() {
        return "MARKER_SIGNED";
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
