/*
 * Binary folder that keeps the second expression when both have equal size and returns null
 * otherwise.
 */
package obrilia;

class OwnerCombiner extends BinaryFolder {
	final BasicBlock3 owner;
	OwnerCombiner(BasicBlock3 block) {
		owner = block;
	}
	
	@Override public Expression2 combine(Expression2 e1, Expression2 e2) {
		if(e1.size==e2.size) {
			return e2;
		}
		return null;
	}
}
