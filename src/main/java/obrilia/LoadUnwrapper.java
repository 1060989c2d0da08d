/*
 * Replaces a load through an address-of expression with the referenced expression itself, also
 * when the address is wrapped in a widening; other expressions pass through unchanged.
 */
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
		Expression2 operand = load.getChild(0);
		// The address of a 16-bit stack slot widened to the linear address width names the same
		// slot.
		if (operand instanceof WidenExpression && ((WidenExpression) operand).getChild(0) instanceof AddressExpression) {
			operand = ((WidenExpression) operand).getChild(0);
		}
		if (operand instanceof AddressExpression) {
			AddressExpression address = (AddressExpression) operand;
			Expression2 reference = address.getChild(0);

			// A reference whose known size differs from the load's size is logged and kept as a
			// load, because the load reads a width other than the one the reference holds.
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
