/*
 * Models bitwise NOT of exactly one non-boolean child. When the child, or the second-to-last
 * worked entry, is an AddNode, simplification rewrites it as NEG(x) + (-1), using the identity ~x
 * = -x - 1. A constant child folds by inverting its bits.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class Not extends CompositeExpr {

	public Not(Collection children) {
		super(children);
		register();
	}

	public Not(Expression2 child0) {
		super(child0);
		register();
	}

	@Override
	public String getKindName() {
		return "NOT";
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {
		if (worked.size() >= 2 && worked.get(worked.size() - 2) instanceof AddNode
		|| getChild(0) instanceof AddNode) {
			Expression2 neg = new NegExpr(getChild(0));
			Expression2 one = InstructionEmitter.makeConst(-1L, neg);
			neg.addEqualTrait(this);
			one.addEqualTrait(this);
			return new AddNode(neg, one);
		}
		return this;
	}

	@Override
	protected Expression2 collapseNumbers(List worked) {
		// Folding expects exactly one already-evaluated constant in worked.
		assert worked.size() == 1;
		IntConst one = (IntConst) worked.get(0);
		return new IntConst(one.getBits().not());
	}

	@Override
	public ChildrenKind getChildrenKind() {
		return ChildrenKind.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind arity() {
		return ArityKind.EXACTLY_ONE;
	}
}
