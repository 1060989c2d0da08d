/*
 * Models a store with two non-boolean children, where the first is where the second goes. Adding
 * the node links the two children as a pointer pair in the shared Context2 instance. A constant
 * first child is rewritten as a new Store whose first child is an AddressExpression over a
 * RegisterRef, both sized 4 bytes, and the new Store is given void size.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class Store extends CompositeExpr {

	public Store(Collection children) {
		super(children);
		register();
	}

	public Store(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		register();
	}

	@Override
	public String getKindName() {
		return "STORE";
	}

	@Override
	public void onAdded() {
		// Linking assumes both children are already present.
		assert childCount() == 2;
		Context2.instance.linkPointer(getChild(0), getChild(1));
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {
		if (getChild(0) instanceof IntConst) {
			IntConst one = (IntConst) getChild(0);
			Address address = AddressFactory.forAddress(one.getLongValue());
			Expression2 child = new RegisterRef(address);
			child.addSizeTrait2(4);
			Expression2 addressExpr = new AddressExpression(child);
			addressExpr.addSizeTrait2(4);
			Store rt = new Store(addressExpr, getChild(1));
			rt.setVoidSize();
			return rt;
		}
		else {
			return this;
		}
	}

	@Override
	public boolean isAlwaysFalse() {
		return true;
	}

	@Override
	public ArityKind arity() {
		return ArityKind.EXACTLY_TWO;
	}

	@Override
	public ChildrenKind getChildrenKind() {
		return ChildrenKind.CHILDREN_NO_BOOLS;
	}
}
