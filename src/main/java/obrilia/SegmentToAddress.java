/*
 * Declares the SEGMENT2ADDR node, which takes one non-boolean child; the typed constructor accepts
 * a Register. When the child is an InitialValue, simplification folds the node to the constant 0,
 * which carries this node's equal trait. Otherwise the node stays unchanged.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class SegmentToAddress extends CompositeExpr {

	public SegmentToAddress(Collection children) {
		super(children);
		register();
	}

	public SegmentToAddress(Register child0) {
		super(child0);
		register();
	}

	@Override
	public String getKindName() {
		return "SEGMENT2ADDR";
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {
		if (getChild(0) instanceof InitialValue) {
			IntConst zero = InstructionEmitter.makeConst(0L, this);
			zero.addEqualTrait(this);
			return zero;
		}
		return this;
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
