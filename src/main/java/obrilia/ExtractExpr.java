/*
 * A two-child node that selects the part named by a NameExp out of a structure expression; it
 * simplifies only when the structure is a ConstructExpression.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class ExtractExpr extends CompositeExpr
{

    public ExtractExpr(Collection children)
    {
        super(children);
        register();
    }

    public ExtractExpr(Expression2 construct, NameExp field)
    {
        super(construct, field);
        register();
    }

    public String getKindName()
    {
        return "EXTRACT";
    }

    /**
     * Each part of the construct is cast to NamedExp, and the first with the field's name gives
     * the result. For example, a construct {a=x, b=y} with field b gives y, while a missing name
     * throws. A non-construct first child leaves the node unchanged.
     */
    protected Expression2 simplifyImpl(List substitutions)
    {
        Expression2 a = getChild(0);
        NameExp b = (NameExp)getChild(1);
        if ((a instanceof ConstructExpression))
        {
            ConstructExpression construct = (ConstructExpression)a;
            for (Expression2 e : (List<Expression2>)construct.getChildren())
            {
                NamedExp named = (NamedExp)e;
                if (named.getName().equals(b.getName3()))
                    return named.getValue();
            }

            throw new RuntimeException("Failed to find part named " + b.getName3() + " in " + construct);
        } else
        {
            return this;
        }
    }

    public ChildrenKind getChildrenKind()
    {
        return ChildrenKind.CHILDREN_NO_BOOLS;
    }

    public ArityKind arity()
    {
        return ArityKind.EXACTLY_TWO;
    }
}
