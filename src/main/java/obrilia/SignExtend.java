/*
 * Models sign extension of one non-boolean child to a wider size. Once both sizes are known,
 * annotate enforces that this node's byte size exceeds the child's, and checkSize runs it after
 * the inherited check. Simplification collapses nested extensions into one taken from the
 * innermost value, then tries expandConditional, then rewrites an extended BitToIntExpr as a fresh
 * BitToIntExpr. Constants fold through signExtendTo.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class SignExtend extends CompositeExpr {

	public SignExtend(Collection children) {
		super(children);
		register();
	}

	public SignExtend(Expression2 child0) {
		super(child0);
		register();
	}

	@Override
	public String getKindName() {
		return "SIGNED_EXTEND";
	}

	@Override
	public void checkSize() {
		super.checkSize();
		annotate(this, null);
	}

	@Override
	public void annotate(Expression2 source, String startMsg) {
		// A missing size on either side skips the check rather than failing it.
		if (super.size == null || getChild(0).size == null) {
			return;
		}

		int me = this.size.getBytes();
		int child = getChild(0).size.getBytes();
		// Equal sizes also fail: extending 4 bytes to 4 throws, with both sizes, the source text
		// and startMsg in the message.
		if (me > child) {
			return;
		}
		else {
			String myStr = null;
			if (source != null) myStr = source.toString();
			throw new IllegalArgumentException(String.format("me=%d child=%d in %s %s", me, child, myStr, startMsg));
		}
	}

	@Override
	protected Expression2 simplifyImpl(List worked) {
		int me = this.size.getBytes();
		Expression2 expr1 = getChild(0);
		int child = expr1.size.getBytes();

		// A byte size of -1 on either side leaves the node unchanged, before annotate could throw
		// on it.
		if (me == -1 | child == -1) {
			return this;
		}

		annotate(this, null);

		if (expr1 instanceof SignExtend) {
			SignExtend se = (SignExtend) expr1;
			Expression2 expr2 = se.getChild(0);

			int childChild = expr2.size.getBytes();
			assert me > child : String.format("me=%d child=%d childChild=%d", me, child, childChild);
			assert child > childChild : String.format("me=%d child=%d childChild=%d", me, child, childChild);
			// SEXT(SEXT(x)) with sizes 8, 4 and 2 becomes one SEXT of the 2-byte x, sized to 8
			// bytes and checked against this node.
			SignExtend newNode = new SignExtend(expr2);
			newNode.addSizeTrait2(me);
			newNode.annotate(this, null);
			return newNode;
		}

		Expression2 ptr = expandConditional();
		if (ptr != null) {
			ptr.annotate(this, null);
			return ptr;
		}

		if (expr1 instanceof BitToIntExpr) {
			BitToIntExpr b2i = (BitToIntExpr) expr1;
			Expression2 newNode = new BitToIntExpr(b2i.getChild(0));
			newNode.addEqualTrait(this);
			return newNode;
		}
		return this;
	}

	@Override
	protected Expression2 collapseNumbers(List worked) {
		assert worked.size() == 1;
		IntConst one = (IntConst) worked.get(0);
		// The constant is widened to this node's size, and the result keeps this node's equal
		// trait.
		IntConst two = new IntConst(one.getNumber().signExtendTo(this.size.getSize()));
		two.addEqualTrait(this);
		return two;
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
