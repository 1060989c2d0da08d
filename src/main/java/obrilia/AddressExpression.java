/*
 * Represents taking the address of one child expression, and the single-child constructor expects
 * that child to be addressable. Simplification leaves it unchanged, and once added it shares an
 * equal trait with its child.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * An expression for the address of its single child.
 */
public final class AddressExpression extends CompositeExpr {

	public AddressExpression(Collection children) {
		super(children);
		register();
	}

	public AddressExpression(Expression2 child) {
		super(child);
		assert child instanceof AddressableExpression;
		register();
	}

	@Override
	public String getKindName() {
		return "ADDR";
	}

	@Override
	public void onAdded() {
		// The exactly-one arity guarantees that index 0 is the sole operand.
		assert childCount() == 1;
		getChild(0).addEqualTraitWithoutConstant(this);
	}

	@Override
	protected Expression2 simplifyImpl(List list) {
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
