/*
 * Declares the STOREUN node over exactly one non-boolean child, which is never simplified. It
 * records signedness in two separate flags, set only by setUnsigned and setSigned, so both may be
 * true at once; nothing here clears them.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class StoreUnknown extends CompositeExpr {

	public StoreUnknown(Collection children) {
		super(children);
		register();
	}

	public StoreUnknown(Expression2 child0) {
		super(child0);
		register();
	}

	@Override
	public String getKindName() {
		return "STOREUN";
	}

	@Override
	public void setUnsigned() {
		unsigned = true;
	}

	@Override
	public void setSigned() {
		signed = true;
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {
		return this;
	}

	/**
	 * The index goes straight to getChild; under the one-child arity only 0 exists.
	 */
	public Expression2 getStored(int i) {
		return getChild(i);
	}

	public boolean isUnsigned() {
		return unsigned;
	}

	public boolean isSigned() {
		return signed;
	}

	@Override
	public ChildrenKind getChildrenKind() {
		return ChildrenKind.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind arity() {
		return ArityKind.EXACTLY_ONE;
	}

	private boolean unsigned;
	private boolean signed;
}
