/*
 * Models a conditional c ? a : b as three children of mixed kinds; at construction the node takes
 * its equal trait from both branches. Simplification applies the first rule that matches.
 * Identical branches return a branch, and a NotExpr condition is flipped by swapping the branches.
 * Branches 1/0 and 0/1 become BitToIntExpr of the condition or of its negation. A nested ternary
 * on the same condition is flattened, and a constant condition picks its branch.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class Ternary extends CompositeExpr {

	public Ternary(Collection children) {
		super(children);
		register();
	}

	public Ternary(Expression2 child0, Expression2 child1, Expression2 child2) {
		super(child0, child1, child2);
		register();

		addEqualTrait(child1);
		addEqualTrait(child2);
	}

	@Override
	public String getKindName() {
		return "TERNARY";
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {
		if (childCount() == 3 && getChild(1).equals(getChild(2))) {
			return getChild(1);
		}
		if (getChild(0) instanceof NotExpr) {
			return new Ternary(new NotExpr(getChild(0)).simplified(), getChild(2), getChild(1));
		}

		if (getChild(1).isValue(1L) && getChild(2).isValue(0L)) {
			return new BitToIntExpr(getChild(0));
		}

		if (getChild(1).isValue(0L) && getChild(2).isValue(1L)) {
			Expression2 exp2 = new NotExpr(getChild(0)).simplified();
			return new BitToIntExpr(exp2);
		}
		Ternary sub = null;
		Expression2 newChild1 = null;
		Expression2 newChild2 = null;

		// Only one nested ternary is examined, the then-branch first, so c ? (c ? x : y) : z
		// becomes c ? x : z.
		if (getChild(1) instanceof Ternary) {
			sub = (Ternary) getChild(1);
			newChild1 = sub.getChild(1);
			newChild2 = getChild(2);
		}
		else if (getChild(2) instanceof Ternary) {
			sub = (Ternary) getChild(2);
			newChild1 = getChild(1);
			newChild2 = sub.getChild(2);
		}

		if (sub != null && sub.getChild(0).equals(getChild(0))) {
			// a nested ternary on the same condition only ever takes one of its branches
			return new Ternary(getChild(0), newChild1, newChild2);
		}

		if (getChild(0) instanceof BoolConst) {
			BoolConst cond = (BoolConst) getChild(0);
			return cond.getValue() ? getChild(1) : getChild(2);
		}
		return this;
	}

	@Override
	public ChildrenKind getChildrenKind() {
		return ChildrenKind.MIXED;
	}

	@Override
	public ArityKind arity() {
		return ArityKind.EXACTLY_THREE;
	}
}
