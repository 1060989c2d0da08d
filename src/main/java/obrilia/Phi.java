/*
 * Models a phi node that merges at least two values, with duplicates disallowed. Its children may
 * be all booleans or all non-booleans. It never simplifies, and its numeric rewriter methods throw
 * a RuntimeException because a phi has no constant to fold.
 */
package obrilia;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class Phi extends CompositeExpr implements ExpressionRewriter {

	public Phi(Collection children) {
		super(children);
		// A NodeList argument skips the size assertion, so only other collections must hold more
		// than one element.
		if (!(children instanceof NodeList)) {
			assert children.size() > 1;
		}
		register();
	}

	public Phi(Set children) {
		super(children);
		assert children.size() > 1;
		register();
	}

	public Phi(Expression2 child0, Expression2 child1, Expression2... rest) {
		super(argsOf(child0, child1, rest));
		register();
	}

	@Override
	protected boolean allowDuplicates() {
		return false;
	}

	@Override
	public String getKindName() {
		return "PHI";
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {
		return this;
	}

	@Override
	public Expression apply(Expression x, Expression y) {
		throw new RuntimeException("Phis do not have numbers");
	}

	@Override
	public boolean matchesLeft(Expression y) {
		throw new RuntimeException("Phis do not have numbers");
	}

	@Override
	public boolean matchesRight(Expression y) {
		throw new RuntimeException("Phis do not have numbers");
	}

	@Override
	public ChildrenKind getChildrenKind() {
		return ChildrenKind.EITHER_BOOLS_OR_NO_BOOLS;
	}

	@Override
	public ArityKind arity() {
		return ArityKind.AT_LEAST_TWO;
	}
}
