/*
 * Models a boolean XOR of two or more operands, rewritten in the same order as OrExpr. One operand
 * replaces the node, findIdentity may replace it, and nested XorExpr children are spliced in. An
 * unchanged list goes to assertNonEmpty.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class XorExpr extends NaryExpr implements ExpressionRewriter
{
	public XorExpr(Collection newChildren)
	{
		super(newChildren);
		register();
	}
	
	public XorExpr(Expression2 newLeft, Expression2 newRight, Expression2... newOthers)
	{
		super(argsOf(newLeft, newRight, newOthers));
		register();
	}
	
	@Override
	public String getKindName()
	{
		return "BXOR";
	}
	
	@Override
	protected Expression2 simplifyImpl(List children)
	{
		if (childCount() == 1)
			return getChild(0);

		Expression2 result = findIdentity();
		if (result != null) return result;
		
		/* merge the same op with it's children
		 *  BXOR(1, BXOR(2, 3)) ---> BXOR(1, 2, 3)
		 */
		List newChildren = new ArrayList();
		for (Expression2 c : (List<Expression2>)getChildren())
		{
			if (c instanceof XorExpr)
				newChildren.addAll(((XorExpr)c).getChildren());
			else
				newChildren.add(c);
		}
		
		if (! sameChildren(newChildren))
			return new XorExpr(newChildren);
		else
			return assertNonEmpty();
	}

	@Override
	public Expression apply(Expression left, Expression right)
	{
		boolean leftValue = ((BoolConst)left).getValue();
		// The result is true only when the two values differ, e.g. 1 and 1 give 0.
		boolean rightValue = ((BoolConst)right).getValue();
		
		// xor equals "not" when an operand is 1
		return new BoolConst(leftValue != rightValue);
	}

	@Override
	public boolean matchesLeft(Expression operand)
	{
		// No operand matches on either side, so XOR treats no constant as one that leaves it
		// unchanged or forces its result.
		return false;
	}

	@Override
	public boolean matchesRight(Expression operand)
	{
		return false;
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
