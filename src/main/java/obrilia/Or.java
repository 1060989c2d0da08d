/*
 * Models bitwise OR of at least two non-boolean children, with duplicates disallowed.
 * Simplification unwraps a lone child, then tries merging two ternaries on one condition, then the
 * inherited expandConditional, and returns the first non-null result. As an ExpressionRewriter it
 * folds two IntConst operands with BitVector.or.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class Or extends CompositeExpr implements ExpressionRewriter {

	public Or(Collection children) {
		super(children);
		register();
	}

	public Or(Expression2 child0, Expression2 child1, Expression2... rest) {
		super(argsOf(child0, child1, rest));
		register();
	}

	@Override
	protected boolean allowDuplicates() {
		return false;
	}

	@Override
	public String getKindName() {
		return "OR";
	}

	@Override
	public ChildrenKind getChildrenKind() {
		return ChildrenKind.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind arity() {
		return ArityKind.AT_LEAST_TWO_ONE_IS_PROMOTED;
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {

		if (childCount() == 1) {
			return getChild(0);
		}

		Expression2 assertNode = mergeTernaries();
		if (assertNode != null) {
			return assertNode;
		}

		Expression2 condNode = expandConditional();
		if (condNode != null) {
			return condNode;
		}

		return this;
	}

	@Override
	public boolean matchesLeft(Expression y) {
		// Zero leaves OR unchanged (x | 0 = x); the cast assumes an IntConst.
		return ((IntConst) y).isZero();

	}

	@Override
	public boolean matchesRight(Expression y) {
		// All ones absorbs OR (x | ~0 = ~0); the cast assumes an IntConst.
		return ((IntConst) y).isAllOnes();
	}

	/**
	 * Turns OR(c ? a : b, c ? x : y) into c ? OR(a, x) : OR(b, y).
	 */
	private Expression2 mergeTernaries() {
		if (childCount() != 2) {
			return null;
		}

		Ternary lt = null;
		Ternary rt = null;
		// Only two ternary children qualify: any other child ends the search, and lt takes the
		// first ternary while rt takes the second.
		for (Expression2 child : (List<Expression2>) getChildren()) {
			if (child instanceof Ternary) {
				if (lt == null) {
					lt = (Ternary) child;
				}
				else {
					assert rt == null;
					rt = (Ternary) child;
				}
			}
			else {
				return null;
			}
		}
		assert lt != null;
		assert rt != null;

		// Conditions are compared with equals; different conditions leave the branches unpaired.
		if (!lt.getChild(0).equals(rt.getChild(0))) {
			return null;
		}

		Expression2 ltCond = lt.getChild(0);
		Expression2 ltThen = lt.getChild(1);
		Expression2 ltElse = lt.getChild(2);
		Expression2 rtThen = rt.getChild(1);
		Expression2 rtElse = rt.getChild(2);

		// Each new node takes equal traits from what it replaces: OR(c?a:b, c?x:y) yields
		// c?OR(a,x):OR(b,y), with traits from a, x, b, y, both ternaries and this OR.
		Expression2 thenOr = new Or(ltThen, rtThen);
		thenOr.addEqualTrait(ltThen);
		thenOr.addEqualTrait(rtThen);

		Expression2 elseOr = new Or(ltElse, rtElse);
		elseOr.addEqualTrait(ltElse);
		elseOr.addEqualTrait(rtElse);

		Expression2 ternary = new Ternary(ltCond, thenOr, elseOr);
		ternary.addEqualTrait(lt);
		ternary.addEqualTrait(rt);
		ternary.addEqualTrait(this);
		return ternary;
	}

	@Override
	public Expression apply(Expression x, Expression y) {
		BitVector xx = ((IntConst) x).getBits();
		BitVector yy = ((IntConst) y).getBits();
		return new IntConst(xx.or(yy));
	}
}
