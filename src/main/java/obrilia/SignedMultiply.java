/*
 * Declares the SMULT node as an AssociativeOp. Its apply folds two IntConst operands into one
 * through BitVector.signedMultiply; any other operand type fails the cast.
 */
package obrilia;

import java.util.Collection;

public class SignedMultiply extends AssociativeOp {

	public SignedMultiply(Collection collection) {
		super(collection);
	}

	public SignedMultiply(Expression2 child0, Expression2 child1) {
		super(child0, child1);
	}

	@Override
	public String getKindName() {
		return "SMULT";
	}

	@Override
	public Expression apply(Expression x, Expression y) {
		BitVector xx = ((IntConst) x).getBits();
		BitVector yy = ((IntConst) y).getBits();
		return new IntConst(xx.signedMultiply(yy));
	}
}
