/*
 * Turns a non-NORMAL assignment into a NORMAL one when applyTransform with exitFlag returns true
 * and its value is not a Phi, and marks the tracker modified for each change.
 */
package obrilia;

class BlockMergeRewriter extends StatementVisitor {
	final BasicBlock3 owner;
	final SelectiveRewriter exitFlag;

	BlockMergeRewriter(BasicBlock3 owner, SelectiveRewriter exitFlag) {
		this.owner = owner;
		this.exitFlag = exitFlag;
	}

	@Override
	protected void visitAssignment(ChangeTracker tracker, Assignment assignment) {
		if (assignment.getType() == EffectKind.NORMAL || !assignment.applyTransform(exitFlag)) {
			return;
		}

		if (assignment.getValue() instanceof Phi) {
			return;
		}

		assignment.setType(EffectKind.NORMAL);
		tracker.markModified();
	}
}
