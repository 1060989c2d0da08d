/*
 * Simplifies a boolean NOT by the kind of its operand. AND and OR are rewritten with one NotExpr
 * per child, and a double NOT or a negated compare collapses. A BoolConst is inverted, a
 * NullaryExpression operand is returned as it is, and any other operand goes to assertNonEmpty.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class NotExpr extends NaryExpr
{
	public NotExpr(Collection newChildren)
	{
		super(newChildren);
		register();
	}
	
	public NotExpr(Expression2 newOperand)
	{
		super(newOperand);
		register();
	}
	
	@Override
	public String getKindName()
	{
		return "BNOT";
	}

	@Override
	protected Expression2 simplifyImpl(List children)
	{
		/* simplify NOT(x)
		 */
		
		Expression2 c = getChild(0);

		if (c instanceof AndExpr || c instanceof OrExpr)
		{
			CompositeExpr r = (CompositeExpr)c;
			
			List newChildren = new ArrayList();
			
			for (int i=0; i<r.childCount(); i++)
				newChildren.add(new NotExpr(r.getChild(i)));
			
			// De Morgan
			if (c instanceof AndExpr)
				return new OrExpr(newChildren);
			else
				return new AndExpr(newChildren);
		}
		else if (c instanceof NotExpr)
		{
			return ((NotExpr)c).getChild(0);
		}
		else if (c instanceof CompareExpr)
		{
			// The NOT is replaced by a compare with the same operands and the negation of the
			// operator.
			return ((CompareExpr)c).negated();
		}
		else if (c instanceof BoolConst)
		{
			boolean value = ((BoolConst)c).getValue();
			return InstructionEmitter.boolConst(! value);
		}
		else if (c instanceof NullaryExpression)
		{
			return c;
		}
		else
		{
			return assertNonEmpty();
		}
	}
	
	@Override
	public ChildrenKind getChildrenKind()
	{
		return ChildrenKind.CHILDREN_ONLY_BOOLS;
	}
	
	@Override
	public ArityKind arity()
	{
		return ArityKind.EXACTLY_ONE;
	}
}
