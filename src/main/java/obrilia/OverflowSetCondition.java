/*
 * Condition operator for overflow set: combine ignores both operands and returns the owner
 * machine's o flag register.
 */
package obrilia;

class OverflowSetCondition extends BinaryOperator {
	final Machine owner;

	OverflowSetCondition(Machine owner, String name, Signedness2 signedness, String label, Expression2 expression) {
		super(name, signedness, label, expression);
		this.owner = owner;
	}

	@Override
	public Expression2 combine(Expression2 in1, Expression2 in2) {
		return owner.flagOperand("o");
	}
}
