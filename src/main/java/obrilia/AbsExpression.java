/*
 * Expression node for the absolute value of one child. Both constructors call register() after the
 * parent constructor. The arity is exactly one, and the child kind is CHILDREN_NO_BOOLS.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Absolute value of its single child.
 */
public final class AbsExpression extends CompositeExpr
{
	public AbsExpression(Collection nodes)
	{
		super(nodes);
		register();
	}
	public AbsExpression(Expression2 value)
	{
		super(value);
		register();
	}
	@Override
	public String getKindName() { return "ABS"; }
	@Override
	protected Expression2 simplifyImpl(List newElems)
	{
		// Simplification leaves the node as it is and does not read newElems.
		return this;
	}
	@Override
	public ChildrenKind getChildrenKind() { return ChildrenKind.CHILDREN_NO_BOOLS; }
	@Override
	public ArityKind arity() { return ArityKind.EXACTLY_ONE; }
}
