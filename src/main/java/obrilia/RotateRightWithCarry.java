/*
 * Declares the ROXR node kind: exactly two non-boolean children, printed as ROXR. simplifyImpl
 * always returns the node itself, so it is never rewritten. Both constructors register the node
 * after the superclass sets its children.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class RotateRightWithCarry extends CompositeExpr {

	public RotateRightWithCarry(Collection children) {
		super(children);
		register();
	}

	public RotateRightWithCarry(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		register();
	}

	@Override
	public String getKindName() {
		return "ROXR";
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {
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
