/*
 * Models a bitwise and of at least two children and rewrites it into simpler forms. simplifyImpl
 * tries these steps in order: distribute over an Or child, collapse equal children, drop a
 * constant one beside a comparison, fold a masked widened operand to zero, expand a conditional,
 * then flatten nested and children. New expressions get equal traits with this one. apply combines
 * two integer constants bitwise, and the match methods test for all-ones and zero constants.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AndExpression extends CompositeExpr implements ExpressionRewriter {

	public AndExpression(Collection children) {
		super(children);
		register();
	}

	public AndExpression(Expression2 left, Expression2 right) {
		super(left, right);
		register();
	}

	@Override
	protected boolean allowDuplicates() {
		return false;
	}

	@Override
	public String getKindName() {
		return "AND";
	}

	@Override
	protected Expression2 simplifyImpl(List list) {
		validate();
		if (childCount() == 1) return getChild(0);

		// Distributes over a two-child Or, so (x | y) & z becomes (x & z) | (y & z). Each new and
		// shares equal traits with z and with this expression.
		if (getChild(0) instanceof Or) {
			final Or or = (Or) getChild(0);
			assert or.childCount() == 2;
			final Expression2 other = getChild(1);
			final Expression2 otherLeft = or.getChild(0);
			final Expression2 otherRight = or.getChild(1);
			Expression2 a = new AndExpression(otherLeft, other);
			Expression2 b = new AndExpression(otherRight, other);
			a.addEqualTrait(other);
			b.addEqualTrait(other);
			a.addEqualTrait(this);
			b.addEqualTrait(this);
			Expression2 orExpr = new Or(a, b);
			return orExpr;
		} else if (getChild(1) instanceof Or) {
			final Or or = (Or) getChild(1);
			assert or.childCount() == 2;
			final Expression2 other = getChild(0);
			final Expression2 otherLeft = or.getChild(0);
			final Expression2 otherRight = or.getChild(1);
			Expression2 a = new AndExpression(otherLeft, other);
			Expression2 b = new AndExpression(otherRight, other);
			a.addEqualTrait(other);
			b.addEqualTrait(other);
			a.addEqualTrait(this);
			b.addEqualTrait(this);
			Expression2 orExpr = new Or(a, b);
			return orExpr;
		} else if (getChild(0).equals(getChild(1))) {
			Expression2 first = getChild(0);
			Expression2 second = getChild(1);
			if (first.size.getSize() < second.size.getSize()) return first;
			return second;
		} else if (getChild(0).isValue(1L) && getChild(1) instanceof CompareExpr) {
			return getChild(1);
		} else if (getChild(1).isValue(1L) && getChild(0) instanceof CompareExpr) {
			return getChild(0);
		} else if (getChild(0) instanceof WidenExpression && getChild(1) instanceof IntConst) {
			WidenExpression widen = (WidenExpression) getChild(0);
			// If the constant passes isMaskedTo for the size of the unwidened operand, the whole
			// and folds to a zero constant.
			if (((IntConst) getChild(1)).isMaskedTo(false, widen.getChild(0).size)) {
				return InstructionEmitter.intConstFor(0L, this);
			}
		}

		Expression2 condition = expandConditional();
		if (condition != null) return condition;

		// Flattens one level of nested ands, so AND(AND(a,b),c) becomes AND(a,b,c). When the child
		// count changes, a new and carrying this expression's traits is returned.
		List children = new ArrayList();
		for (Expression2 child : (List<Expression2>) getChildren()) {
			if (child instanceof AndExpression) {
				children.addAll(((AndExpression) child).getChildren());
			} else {
				children.add(child);
			}
		}
		if (children.size() != childCount()) {
			AndExpression result = new AndExpression(children);
			result.addEqualTrait(this);
			validate();
			result.validate();
			return result;
		}
		assert children.size() > 0;

		if (children.size() == 1) {
			return (Expression2) children.get(0);
		}

		if (children.size() != childCount()) {
			AndExpression newExpr = new AndExpression(children);
			newExpr.addEqualTrait(this);
			return newExpr;
		}

		return this;
	}

	@Override
	public Expression apply(Expression left, Expression right) {
		// Both operands must be IntConst; anything else fails with a ClassCastException.
		BitVector a = ((IntConst) left).getNumber();
		BitVector b = ((IntConst) right).getNumber();

		return new IntConst(a.and(b));
	}

	/** Whether the left constant is all ones. */
	@Override
	public boolean matchesLeft(Expression left) {
		return ((IntConst) left).isAllOnes();
	}

	@Override
	public boolean matchesRight(Expression right) {
		return ((IntConst) right).isZero();
	}

	@Override
	public ChildrenKind getChildrenKind() {
		return ChildrenKind.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind arity() {
		return ArityKind.AT_LEAST_TWO_ONE_IS_PROMOTED;
	}
}
