package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Union member access: the first child is the union, the second the member name (a NameExp).
 */
public final class MemberAccessExpression extends CompositeExpr
{
	public MemberAccessExpression(Collection nodes)
	{
		super(nodes);
		register();
	}
	public MemberAccessExpression(Expression2 base, NameExp member)
	{
		super(base, member);
		register();
	}
	@Override
	public String getKindName() { return "ACCESS_UNION"; }
	@Override
	protected Expression2 simplifyImpl(List newElems)
	{
		// Ignores newElems and returns this node, so simplifying never changes a member access.
		return this;
	}
	@Override
	public ChildrenKind getChildrenKind() { return ChildrenKind.CHILDREN_NO_BOOLS; }
	@Override
	public ArityKind arity() { return ArityKind.EXACTLY_TWO; }
}
