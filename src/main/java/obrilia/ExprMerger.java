/*
 * Merges two expressions of the same size by copying the right one, and returns null when the
 * sizes differ.
 */
package obrilia;

class ExprMerger extends BinaryFolder {
	final BasicBlock3 owner;

	ExprMerger(BasicBlock3 owner) {
		this.owner = owner;
	}

	@Override
	public Expression2 combine(Expression2 left, Expression2 right) {
		if (left.size != right.size) {
			return null;
		}
		
		Expression2 required = right;
		
		return required.copy();
	}
}
