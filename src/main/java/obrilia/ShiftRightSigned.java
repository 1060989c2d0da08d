/*
 * Supplies the arithmetic right-shift cases for ShiftOperation's simplification, printed as SSHR.
 * A constant operand shifted by fewer bits than its width folds through
 * BitVector.arithmeticShiftRight, while other operands stay as they are. A shift by the full width
 * becomes (x signed< 0) ? -1 : 0, the value produced when every bit is filled with the sign.
 */
package obrilia;

import java.util.Collection;

public final class ShiftRightSigned extends ShiftOperation {

	public ShiftRightSigned(Collection children) {
		super(children);
		register();
	}

	public ShiftRightSigned(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		register();
	}

	@Override
	protected Expression2 shiftValue(int shiftAmount, Expression2 theIntExpression) {
		if (theIntExpression instanceof IntConst) {
			IntConst rhsIntConst = (IntConst) theIntExpression;
			BitVector bv = rhsIntConst.getBits();
			bv = bv.arithmeticShiftRight(shiftAmount);
			Expression2 rt = new IntConst(bv);
			return rt;
		}
		else {
			return this;
		}
	}

	@Override
	public String getKindName() {
		return "SSHR";
	}

	@Override
	protected Expression2 fullShiftValue() {
		Expression2 child1 = getChild(0);
		Expression2 compare = new CompareExpr(CondCode.SIGNED_LESS, child1, InstructionEmitter.makeConst(0L, child1));
		Ternary rt = new Ternary(compare, InstructionEmitter.makeConst(-1L, this), InstructionEmitter.makeConst(0L, this));
		return rt;
	}
}
