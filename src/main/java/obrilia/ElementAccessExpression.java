package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Struct member access: the first child is the struct, the second the member name (a NameExp).
 */
public final class ElementAccessExpression extends CompositeExpr
{
	public ElementAccessExpression(Collection nodes)
	{
		super(nodes);
		register();
	}
	public ElementAccessExpression(Expression2 base, NameExp member)
	{
		super(base, member);
		register();
	}
	@Override
	public String getKindName() { return "ACCESS_MEM"; }
	@Override
	protected Expression2 simplifyImpl(List newElems)
	{
		// Never rewrites: newElems is ignored and the node stays as built.
		return this;
	}
	@Override
	public ChildrenKind getChildrenKind() { return ChildrenKind.CHILDREN_NO_BOOLS; }
	@Override
	public ArityKind arity() { return ArityKind.EXACTLY_TWO; }
}
