package obrilia;

import java.util.List;

/**
 * Splits one side of a compare into an IntConst and its other summands, so the constant can be
 * replaced and the side rebuilt. build appends the constant to the others list on every call, so
 * it is called only once per term.
 */
class MergeTerm
{
	private static final boolean assertionsOff = !CompareExpr.class.desiredAssertionStatus();
	
	IntConst constant;
	final List others;

	MergeTerm(IntConst newConstant, List newOthers)
	{
		if (!assertionsOff) if (newConstant == null) throw new AssertionError();
	
		constant = newConstant;
		others = newOthers;
	}

	public Expression2 build()
	{
		if (others == null)
		{
			return constant;
		}
		else
		{
			if (!assertionsOff) if (others.isEmpty()) throw new AssertionError();
		
			others.add(constant);
			
			AddNode result = new AddNode(others);
			result.addEqualTrait(constant);
			
			return result;
		}
	}
}
