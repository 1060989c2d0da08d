/*
 * Pairs one side of a compare with its OperandKind. asExpression gives the form used in the
 * rebuilt compare: the inner node for Negated and the negated constant for Number. It throws for
 * Normal, so callers must rule Normal out first.
 */
package obrilia;

class CompareOperand
{
	OperandKind kind;
	
	Expression2 operand;
	Expression2 inner;

	final CompareExpr owner;

	CompareOperand(CompareExpr newOwner, OperandKind newKind, Expression2 newOperand, Expression2 newInner)
	{
		owner = newOwner;
		kind = newKind;
		operand = newOperand;
		inner = newInner;
	}

	public Expression2 asExpression()
	{
		if (kind == OperandKind.Negated)
			return inner;
		else if (kind == OperandKind.Number)
		{
			IntConst number = (IntConst)operand;
			
			Expression2 negated = new IntConst(number.getNumber().negate());
			negated.addEqualTrait(number);
			
			return negated;
		}
		else
			throw new RuntimeException();
	}
}
