package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * An expression with a name attached: the first child is the name,
 * the second the named expression.
 */
public class NamedExp extends CompositeExpr {

    public NamedExp(Collection collection) {
        super(collection);
        register();
    }

    public NamedExp(NameExp name, Expression2 child) {
        this(FileUtils.listOf(name, child));
    }

    public String getKindName() {
        return "NAMED";
    }

    protected Expression2 simplifyImpl(List children) {
        return this;
    }

    public String getName() {
        // Assumes child 0 is a NameExp, and the cast throws otherwise.
        return ((NameExp) getChild(0)).getName3();
    }

    public Expression2 getValue() {
        return getChild(1);
    }

    public ChildrenKind getChildrenKind() {
        return ChildrenKind.MIXED;
    }

    public ArityKind arity() {
        return ArityKind.EXACTLY_TWO;
    }
}
