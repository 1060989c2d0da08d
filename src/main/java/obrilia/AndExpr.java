/*
 * Models a boolean AND of two or more operands and rewrites it: one operand replaces the node,
 * findIdentity may replace it, and nested AndExpr children are spliced in. When none of these
 * applies, assertNonEmpty decides whether BooleanSimplifier runs.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AndExpr extends NaryExpr implements ExpressionRewriter
{
	public AndExpr(Collection newChildren)
	{
		super(newChildren);
		register();
	}
	
	public AndExpr(Expression2 newLeft, Expression2 newRight, Expression2... newOthers)
	{
		super(argsOf(newLeft, newRight, newOthers));
		register();
	}
	
	@Override
	public String getKindName()
	{
		return "BAND";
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
		
		List newChildren = new ArrayList();
		for (Expression2 c : (List<Expression2>)getChildren())
		{
			if (c instanceof AndExpr)
				newChildren.addAll(((AndExpr)c).getChildren());
			else
				newChildren.add(c);
		}
		
		// The list grows only when a nested AndExpr with two or more children was spliced in. E.g.
		// AND(a, AND(b, c)) gives 3 children against 2 and is rebuilt as AND(a, b, c).
		if (newChildren.size() > childCount())
			return new AndExpr(newChildren);
		else
			return assertNonEmpty();
	}

	@Override
	public Expression apply(Expression left, Expression right)
	{
		boolean leftValue = ((BoolConst)left).getValue();
		boolean rightValue = ((BoolConst)right).getValue();
		
		boolean result = leftValue && rightValue;
		
		return new BoolConst(result);
	}

	/**
	 * Accepts only constant true, which leaves an AND unchanged; matchesRight accepts only false,
	 * which forces the AND to false.
	 */
	@Override
	public boolean matchesLeft(Expression operand)
	{
		return ((BoolConst)operand).getValue();
	}

	@Override
	public boolean matchesRight(Expression operand)
	{
		return !((BoolConst)operand).getValue();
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
