package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Access through a pointer at a raw byte offset that no struct member covers: the first child is the base, the second the constant offset.
 */
public final class PointerAccessExpression extends CompositeExpr
{
	public PointerAccessExpression(Collection nodes)
	{
		super(nodes);
		register();
	}
	public PointerAccessExpression(Expression2 base, Expression2 offset)
	{
		super(base, offset);
		register();
	}

	@Override
	protected Expression2 simplifyImpl(List newElems)
	{
		// No simplification is done; newElems is not used and the node is returned unchanged.
		return this;
	}
	@Override
	public ChildrenKind getChildrenKind() { return ChildrenKind.CHILDREN_NO_BOOLS; }
	/**
	 * Exactly two children: the base and the constant offset.
	 */
	@Override
	public ArityKind arity() { return ArityKind.EXACTLY_TWO; }
}
