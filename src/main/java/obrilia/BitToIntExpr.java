/*
 * Widens a single bit to an integer of this node's width. When findIdentity gives nothing and the
 * bit is a BoolConst, simplifyImpl folds it to an IntConst holding 1 or 0.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public class BitToIntExpr extends CompositeExpr
{
	public BitToIntExpr(Collection newChildren)
	{
		super(newChildren);
		register();
	}
	
	public BitToIntExpr(Expression2 newOperand)
	{
		super(newOperand);
		register();
	}

	@Override
	public String getKindName()
	{
		return "BIT_TO_INT";
	}
	
	@Override
	protected Expression2 simplifyImpl(List children)
	{
		Expression2 result = findIdentity();
		if (result != null) return result;
		
		Expression2 operand = getChild(0);
		assert (operand.size == TypeKind.Bit);
		assert (size != TypeKind.Bit);

		if (operand instanceof BoolConst)
		{
			BoolConst bit = (BoolConst)operand;
			BitVector number = BitVector.ofWidth(size.getSize(), (bit.getValue()) ? (1L) : (0L));
			
			IntConst constant = new IntConst(number);
			
			// The new constant takes this node's equal trait, so it keeps the integer width rather
			// than the width of the bit it came from.
			constant.addEqualTrait(this);
			
			return constant;
		}
		else
			return this;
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
