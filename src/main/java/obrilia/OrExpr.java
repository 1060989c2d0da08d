/*
 * Models a boolean OR of two or more operands. One operand replaces the node, findIdentity may
 * replace it, and nested OrExpr children are spliced in. A spliced list that differs from the
 * current children builds a new OrExpr; otherwise assertNonEmpty decides whether BooleanSimplifier
 * runs.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class OrExpr extends NaryExpr implements ExpressionRewriter
{
	public OrExpr(Collection newChildren)
	{
		super(newChildren);
		register();
	}
	
	public OrExpr(Expression2 newLeft, Expression2 newRight, Expression2... newOthers)
	{
		super(argsOf(newLeft, newRight, newOthers));
		register();
	}
	
	@Override
	public String getKindName()
	{
		return "BOR";
	}
	
	@Override
	protected boolean allowDuplicates()
	{
		return false;
	}
	
	@Override
	protected Expression2 simplifyImpl(List children)
	{
		if (childCount() == 1)
			return getChild(0);

		Expression2 result = findIdentity();
		if (result != null) return result;
		
		/* merge the same op with it's children
		 *  BOR(1, BOR(2, 3)) ---> BOR(1, 2, 3)
		 */
		List newChildren = new ArrayList();
		for (Expression2 c : (List<Expression2>)getChildren())
		{
			if (c instanceof OrExpr)
				newChildren.addAll(((OrExpr)c).getChildren());
			else
				newChildren.add(c);
		}
		
		// Here sameChildren decides whether anything changed, unlike AndExpr, which compares list
		// sizes.
		if (! sameChildren(newChildren))
			return new OrExpr(newChildren);
		else
			return assertNonEmpty();
	}
	
	@Override
	public Expression apply(Expression left, Expression right)
	{
		boolean leftValue = ((BoolConst)left).getValue();
		boolean rightValue = ((BoolConst)right).getValue();
		
		boolean result = leftValue || rightValue;
		
		return new BoolConst(result);
	}

	@Override
	public boolean matchesLeft(Expression operand)
	{
		// Accepts only false, which leaves an OR unchanged; matchesRight accepts only true, which
		// forces the OR to true.
		return !((BoolConst)operand).getValue();
	}

	@Override
	public boolean matchesRight(Expression operand)
	{
		return ((BoolConst)operand).getValue();
	}

	@Override
	public ChildrenKind getChildrenKind()
	{
		return ChildrenKind.CHILDREN_ONLY_BOOLS;
	}
	
	@Override
	public ArityKind arity()
	{
		return ArityKind.AT_LEAST_TWO_ONE_IS_PROMOTED;
	}
}
