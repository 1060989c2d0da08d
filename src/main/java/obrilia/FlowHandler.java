package obrilia;

class FlowHandler extends RegisterReplacer2 {
	private final OperandSize wordSize;

	FlowHandler(OperandSize wordSize, ProcedureContext target) {
		super(target);
		this.wordSize = wordSize;
	}

	@Override
	protected Expression2 createRegister(int number, int category) {
		int size;
		// The category is the byte offset inside the argument slot (2 bytes wide in 16-bit code).
		if (category == 0) {
			size = wordSize.getSize();
		} else if (category == 2) {
			size = 2;
		} else if (category == 3 || category == 1 && wordSize.getSize() == 2) {
			size = 1;
		} else {
			// Category 1 outside 16-bit code, or any unlisted value, is rejected here.
			throw new IllegalArgumentException("Bad " + category);
		}

		Argument arg = target.getArgument(number, size);
		Expression2 node = new AddressExpression(arg);
		node.addSizeTrait2(wordSize.getSize());
		return node;
	}
}
