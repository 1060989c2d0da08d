/*
 * Tests one bit of an integer: when both children are IntConst, collapseNumbers replaces the node
 * with a boolean constant from testBitAt, and otherwise simplifyImpl keeps it unchanged.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class BitTestExpr extends CompositeExpr
{
	public BitTestExpr(Collection newChildren)
	{
		super(newChildren);
		register();
	}
	
	public BitTestExpr(Expression2 newWhichBit, Expression2 newValue)
	{
		super(newWhichBit, newValue);
		register();
	}
	
	@Override
	public String getKindName()
	{
		return "BIT_TEST";
	}
	
	@Override
	protected Expression2 collapseNumbers(List children)
	{
		assert (children.size() == 2);

		// Child order is fixed, with the bit index first and the tested integer second; the casts
		// fail for any other kind.
		IntConst whichBit = (IntConst)children.get(0);
		IntConst number = (IntConst)children.get(1);

		return InstructionEmitter.boolConst
			(
				number.getNumber().testBitAt(whichBit.getNumber())
			);
	}
	
	@Override
	protected Expression2 simplifyImpl(List children)
	{
		return this;
	}

	@Override
	public ChildrenKind getChildrenKind()
	{
		return ChildrenKind.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind arity()
	{
		return ArityKind.EXACTLY_TWO;
	}
}
