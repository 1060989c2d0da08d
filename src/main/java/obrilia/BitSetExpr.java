/*
 * Sets one bit of an integer. When the three children are constants (bit index, integer, new bit
 * value), collapseNumbers folds them into a new IntConst. Otherwise the node stays as it is, since
 * simplifyImpl never rewrites it.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class BitSetExpr extends CompositeExpr
{
	public BitSetExpr(Collection newChildren)
	{
		super(newChildren);
		register();
	}
	
	public BitSetExpr(Expression2 newLeft, Expression2 newRight, Expression2 newThird)
	{
		super(newLeft, newRight, newThird);
		register();
	}
	
	@Override
	public String getKindName()
	{
		return "BIT_SET";
	}

	@Override
	protected Expression2 simplifyImpl(List children)
	{
		return this;
	}
	
	@Override
	protected Expression2 collapseNumbers(List children)
	{
		assert children.size() == 3;
		
		IntConst whichBit = (IntConst)children.get(0);
		IntConst newBits = (IntConst)children.get(1);
		BoolConst newValue = (BoolConst)children.get(2);
		
		// Only indices below the integer's bit count fold, at eight bits per unit of getSize().
		// E.g. getSize() 2 allows indices 0 to 15, and index 16 keeps the node.
		if (whichBit.getLongValue() < 8 * newBits.size.getSize())
		{
			BitVector newNumber = newBits.getNumber().setBitAt(whichBit.getNumber(), newValue.getValue());
			return new IntConst(newNumber);
		}
		else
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
		return ArityKind.EXACTLY_THREE;
	}
}
