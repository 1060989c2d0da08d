package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Unary arithmetic negation; simplifyImpl pushes negation inward wherever a rule applies.
 */
public final class NegExpr extends CompositeExpr
{
	public NegExpr(Collection exprs)
	{
		super(exprs);
		register();
	}
	public NegExpr(Expression2 expr)
	{
		super(expr);
		register();
		// A negation has the size of its operand; an operand without one leaves it to the caller.
		if (getChild(0).size != null)
			addEqualTrait(getChild(0));
	}
	@Override
	public String getKindName() { return "NEG"; }
	@Override
	protected Expression2 simplifyImpl(List list)
	{
		// Each rule below reads only child 0, so exactly one child is required.
		assert childCount() == 1;
		Expression2 ec = expandConditional();
		if (ec != null)
			return ec;
		//neg(add(a, *b)) -> add(*neg(a), *neg(b))
		if (getChild(0) instanceof AddNode)
		{
			CompositeExpr other = (CompositeExpr)getChild(0);
			List list2 = new ArrayList();
			for (int i=0; i<other.childCount(); i++)
			{
				Expression2 c = new NegExpr(other.getChild(i));
				// Each new negation is marked equal to the child it negates.
				c.addEqualTrait(other.getChild(i));
				list2.add(c);
			}
			return new AddNode(list2);
		}
		//neg(const(a)) -> const(-a)
		if (getChild(0) instanceof IntConst)
		{
			IntConst z = (IntConst)getChild(0);
			// Folds the constant; the size of the new constant depends on what IntConst derives
			// from the negated number.
			return new IntConst(z.getNumber().negate());
		}
		//neg(neg(x)) -> x
		if (getChild(0) instanceof NegExpr)
		{
			return ((NegExpr)getChild(0)).getChild(0);
		}
		//neg(op(a...)) -> mul(a...) with the first child that is a negation or a constant negated
		if (getChild(0) instanceof AssociativeOp)
		{
			CompositeExpr z = (CompositeExpr)getChild(0);
			boolean found = false;
			List list2 = new ArrayList();
			for (int i=0; i<z.childCount(); i++)
			{
				if (!found && (z.getChild(i) instanceof NegExpr || z.getChild(i) instanceof IntConst))
				{
					Expression2 x = new NegExpr(z.getChild(i));
					x.addEqualTrait(z.getChild(i));
					list2.add(x);
					found = true;
				}
				else
					list2.add(z.getChild(i));
			}
			// If no such child exists, the node is left unchanged.
			if (found)
				return new SignedMultiply(list2);
		}
		return this;
	}
	@Override
	public ChildrenKind getChildrenKind() { return ChildrenKind.CHILDREN_NO_BOOLS; }
	@Override
	public ArityKind arity() { return ArityKind.EXACTLY_ONE; }
}
