package obrilia;

/**
* Position of a statement inside a block.
*
*/
final class StmtPosition {
	final Statement stmt;
	final BasicBlock3 block;
	private int index;

	StmtPosition(Statement stmt, BasicBlock3 block) {
		this.stmt = stmt;
		this.block = block;
		// The statement must be found in the block by identity, not equals.
		assert stmt != null && block != null;
		index = -1;
		for(int i = 0; i < block.statements.size(); i++) {
			final Statement s2 = block.statements.get(i);
			if (s2 == stmt) {
				index = i;
				break;
			}
		}
		assert index != -1;
	}

	@Override
	public String toString() {
		return stmt + " in " + block;
	}

	public boolean precedes(final StmtPosition rp) {
		return comesBefore(rp);
	}

	/**
	* Is this statement before the given one, comparing block indexes first, then positions inside the block.
	*/
	public boolean comesBefore(final StmtPosition rp) {
		// Block index order stands for statement order; this is not a control flow dominance test.
		if (block.index < rp.block.index)
			return true;
		if (block.index > rp.block.index)
			return false;

		return index < rp.index;
	}
}
