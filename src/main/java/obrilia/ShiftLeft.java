package obrilia;

import java.util.Collection;
import java.util.List;

public final class ShiftLeft extends CompositeExpr {

	public ShiftLeft(Collection children) {
		super(children);
		register();
	}

	public ShiftLeft(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		register();
	}

	@Override
	public String getKindName() {
		return "SHL";
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {

		// An operand ANDed with -65536 folds to 0 regardless of the shift amount.
		if (getChild(0) instanceof AndExpression) {
			if (((AndExpression) getChild(0)).getChild(1).isValue(-65536L)) {
				return InstructionEmitter.makeConst(0L, this);
			}
		}

		if (getChild(1) instanceof IntConst) {
			long a = ((IntConst) getChild(1)).getLongValue();
			// The size is multiplied by 8, so this limit is eight times the bit size.
			long b = size.getBitSize() * 8;

			Expression2 theIntExpression = getChild(0);

			if (a == b) {
				//SHL(a,b) == 0 if a==b;
				return InstructionEmitter.makeConst(0L, this);
			}
			else if (a < b) {
				BitVector x = BitVector.of(this, 1L);
				x = x.shiftLeft((int) a);
				Expression2 const2 = new IntConst(x);
				const2.addEqualTrait(theIntExpression);
				return new UnsignedMultiply(getChild(0), const2);
			}
		}
		// Amounts over the limit and non-constant amounts stay as a shift.
		return this;
	}

	@Override
	public ChildrenKind getChildrenKind() {
		return ChildrenKind.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind arity() {
		return ArityKind.EXACTLY_TWO;
	}
}
