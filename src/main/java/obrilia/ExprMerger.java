package obrilia;

class ExprMerger extends BinaryFolder {
	final BasicBlock3 owner;

	ExprMerger(BasicBlock3 owner) {
		this.owner = owner;
	}

	/**
	 * Operands of different sizes are not merged; null signals no combination.
	 */
	@Override
	public Element combine(Element left, Element right) {
		if (left.size != right.size) {
			return null;
		}
		
		Element required = right;
		
		return required.optimize();
	}
}
