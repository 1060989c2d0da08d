/*
 * Inlines a two-argument builtin as a boolean-sized bit test: the owning OpBuilder builds a mask
 * from both arguments, and that mask is tested against the first argument.
 */
package obrilia;

import java.util.List;

class IsBitSetOp implements BuiltinInliner {
	final OpBuilder owner;

	IsBitSetOp(OpBuilder owner) {
		this.owner = owner;
	}

	@Override
	public Expression2 apply(List args, Expression2 site) {
		assert args.size() == 2;
		Expression2 right = (Expression2) args.get(0);
		Expression2 left = (Expression2) args.get(1);
		Expression2 shiftOper = owner.buildHighBitMask(right, left);
		BitTestExpr bitTestExpr = new BitTestExpr(shiftOper, right);
		bitTestExpr.setBoolSize();
		return bitTestExpr;
	}

}
