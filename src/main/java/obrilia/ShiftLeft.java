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

		// An operand ANDed with -65536 keeps only bits above the low 16, so it folds to 0
		// once the shift amount moves all of them out of the operand.
		if (getChild(0) instanceof AndExpression && getChild(1) instanceof IntConst) {
			long s = ((IntConst) getChild(1)).getLongValue();
			if (((AndExpression) getChild(0)).getChild(1).isValue(-65536L)
					&& s >= size.getBits() - 16 && s <= size.getBits()) {
				return InstructionEmitter.makeConst(0L, this);
			}
		}

		if (getChild(1) instanceof IntConst) {
			long a = ((IntConst) getChild(1)).getLongValue();
			// The limit is the bit size of the operand.
			long b = size.getBits();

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
