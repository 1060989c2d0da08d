package obrilia;

import java.util.Collection;
import java.util.List;

public abstract class ShiftOperation extends CompositeExpr {

	protected ShiftOperation(Collection children) {
		super(children);
	}

	protected ShiftOperation(Expression2 child0, Expression2 child1) {
		super(child0, child1);
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {

		if (getChild(0) instanceof AndExpression) {
			if (((AndExpression) getChild(0)).getChild(1).isValue(-65536L)) {
				// This operand shape is rejected outright rather than rewritten.
				throw new RuntimeException("Create a test case for this expression " + this);
			}
		}

		if (getChild(1) instanceof IntConst) {
			long a = ((IntConst) getChild(1)).getLongValue();
			// The byte size is multiplied by 8, so this limit is the width in bits.
			long b = size.getBytes() * 8;

			Expression2 theIntExpression = getChild(0);

			// The exact limit is delegated to the subclass; smaller constants go to shiftValue and
			// larger ones stay unchanged.
			if (a == b) {
				return fullShiftValue();
			}
			else if (a < b) {
				Expression2 rt = shiftValue((int) a, theIntExpression);
				return rt;
			}
			return this;
		}
		return this;
	}

	/**
	 * @param shiftAmount  the number of bits to shift, less than the operand's width
	 */
	protected abstract Expression2 shiftValue(int shiftAmount, Expression2 theIntExpression);

	/**
	 * The result when the shift amount equals the operand's width.
	 */
	protected abstract Expression2 fullShiftValue();

	@Override
	public ChildrenKind getChildrenKind() {
		return ChildrenKind.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind arity() {
		return ArityKind.EXACTLY_TWO;
	}
}
