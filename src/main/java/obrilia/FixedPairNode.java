/*
 * A two-child node without boolean children that simplifies to itself, so its pair stays as built;
 * both constructors register the node.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class FixedPairNode extends CompositeExpr
{
	public FixedPairNode(Collection nodes)
	{
		super(nodes);
		register();
	}
	public FixedPairNode(Expression2 expr1,Expression2 expr2)
	{
		super(expr1,expr2);
		register();
	}
	
	@Override
	protected Expression2 simplifyImpl(java.util.List newElems)
	{
		return this;
	}
  
	@Override
	public ChildrenKind getChildrenKind()
	{return ChildrenKind.CHILDREN_NO_BOOLS;}
	@Override
	public ArityKind arity()
	{return ArityKind.EXACTLY_TWO;}
}
