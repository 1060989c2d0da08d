/*
 * Holds children of mixed kinds that simplifyImpl never rewrites, and its register override gives
 * the node an equal trait with every child.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public class AtLeastOneExpr extends CompositeExpr
{
	public AtLeastOneExpr(Collection newChildren)
	{
		super(newChildren);
		register();
	}

	public AtLeastOneExpr(Expression2 newLeft, Expression2 newRight)
	{
		super(newLeft, newRight);
		register();
	}
	
	/**
	 * The node stands for one of its children, so it takes their size.
	 */
	@Override
	protected void register()
	{
		// Constructors call register after super, so the children list is already filled when the
		// traits are linked here.
		super.register();
		for (Expression2 c : (List<Expression2>) getChildren())
			addEqualTrait(c);
	}

	@Override
	protected Expression2 simplifyImpl(List children)
	{
		return this;
	}

	@Override
	public ChildrenKind getChildrenKind()
	{
		return ChildrenKind.MIXED;
	}

	@Override
	public ArityKind arity()
	{
		return ArityKind.AT_LEAST_ONE;
	}
}
