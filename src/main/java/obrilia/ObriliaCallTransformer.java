package obrilia;

class ObriliaCallTransformer implements Simplifier {
	final BasicBlock3 owner;

	ObriliaCallTransformer(BasicBlock3 owner) {
		this.owner = owner;
	}

	@Override
	public Expression2 simplify(Expression2 element) {
		if (!(element instanceof FunctionCall)) {
			return element;
		}

		FunctionCall call = (FunctionCall) element;
		// Only direct calls to a symbol whose name starts with "_obrilia_" are inlined by the
		// owner; every other element passes through unchanged.
		if (call.getChild(0) instanceof Symbol) {
			String name = ((Symbol) call.getChild(0)).getName2();
			if (name.startsWith("_obrilia_")) {
				return owner.inlineCall(name, call);
			}
		}

		return element;
	}
}
