/*
 * Passes each Phi, with the shared set, to NodeFactory.withoutChildren and returns its result; any
 * other expression is returned unchanged.
 */
package obrilia;

import java.util.Set;

class ExprSetTransformer implements Simplifier {
	final Set set;
	final BasicBlock3 owner;

	ExprSetTransformer(BasicBlock3 owner, Set set) {
		this.owner = owner;
		this.set = set;
	}

	@Override
	public Expression2 simplify(Expression2 element) {
		if (element instanceof Phi) {
			return NodeFactory.withoutChildren((Phi)element, set);
		} else {
			return element;
		}
	}
}
