/*
 * Models subtraction of two non-boolean children. Simplification always rewrites it as an addition
 * of the negation, so a - b becomes ADD(a, NEG(b)). The NegExpr takes this node's equal trait,
 * while the AddNode receives none here.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class Subtract extends CompositeExpr {

	public Subtract(Collection children) {
		super(children);
		register();
	}

	public Subtract(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		register();
	}

	@Override
	public String getKindName() {
		return "SUB";
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {
		// The rewrite reads exactly two children.
		assert childCount() == 2;
		Expression2 lhs = getChild(0);
		Expression2 rhs2 = getChild(1);
		NegExpr neg = new NegExpr(rhs2);
		neg.addEqualTrait(this);
		Expression2 rt = new AddNode(lhs, neg);
		return rt;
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
