package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Array element access: the first child is the array base, the second the element index (base[index]).
 */
public final class ScaledExpression extends CompositeExpr
{
	public ScaledExpression(Collection nodes)
	{
		super(nodes);
		// Both constructors register the node only after the children are set.
		register();
	}
	public ScaledExpression(Expression2 base, Expression2 index)
	{
		super(base, index);
		register();
	}
	@Override
	public String getKindName() { return "ACCESS_ARR"; }
	@Override
	protected Expression2 simplifyImpl(List newElems)
	{
		// An array access is never simplified and is always returned unchanged.
		return this;
	}
	@Override
	public ChildrenKind getChildrenKind() { return ChildrenKind.CHILDREN_NO_BOOLS; }
	@Override
	public ArityKind arity() { return ArityKind.EXACTLY_TWO; }
}
