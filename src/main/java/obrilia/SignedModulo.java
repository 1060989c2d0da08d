package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Declares the SMOD node on top of BinaryOp. When both worked children are constants,
 * collapseNumbers folds them into one constant with BitVector.signedRemainder.
 */
public class SignedModulo extends BinaryOp {

	public SignedModulo(Collection children) {
		super(children);
	}

	public SignedModulo(Expression2 child0, Expression2 child1) {
		super(child0, child1);
	}

	@Override
	protected Expression2 collapseNumbers(List worked) {
		assert worked.size() == 2;
		IntConst one = (IntConst) worked.get(0);
		IntConst two = (IntConst) worked.get(1);
		return new IntConst(one.getBits().signedRemainder(two.getBits()));
	}

	@Override
	public String getKindName() {
		return "SMOD";
	}
}
