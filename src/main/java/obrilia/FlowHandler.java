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
		if (category == 0) {
			size = 4;
		} else if (category == 2) {
			size = 2;
		} else if (category == 3) {
			size = 1;
		} else {
			throw new IllegalArgumentException("Bad " + category);
		}

		Argument arg = target.getArgument(number, size);
		Expression2 node = new AddressExpression(arg);
		node.addSizeTrait2(wordSize.getSize());
		return node;
	}
}
