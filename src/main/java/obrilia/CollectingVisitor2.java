/*
 * Adds every operand visited as a use, not a definition, to the caller's set; definitions are
 * skipped.
 */
package obrilia;

import java.util.Set;

class CollectingVisitor2 extends ReferenceVisitor {
	final Set collected;
	final BasicBlock3 owner;

	CollectingVisitor2(BasicBlock3 owner, boolean flag, Set collected) {
		super(flag);
		this.owner = owner;
		this.collected = collected;
	}

	@Override
	public void visitOperand(Expression2 ref, boolean isDef) {
		if (!isDef) {
			collected.add(ref);
		}
	}
}
