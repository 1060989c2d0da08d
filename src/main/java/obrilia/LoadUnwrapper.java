package obrilia;

class LoadUnwrapper implements Simplifier {
	final BasicBlock3 owner;

	LoadUnwrapper(BasicBlock3 owner) {
		this.owner = owner;
	}

	@Override
	public Expression2 simplify(Expression2 element) {
		if (!(element instanceof Load)) {
			return element;
		}

		Load load = (Load) element;
		if (load.getChild(0) instanceof AddressExpression) {
			AddressExpression address = (AddressExpression) load.getChild(0);
			Expression2 reference = address.getChild(0);

			if (reference.size != null && reference.size != load.size) {
				BasicBlock3.LOG.debug("  load size differs from loaded size for " + reference + " vs. " + load);
				return element;
			}

			return reference;
		} else {
			return element;
		}
	}
}
