/*
 * Condition operator for overflow clear: combine ignores both operands and returns a boolean-sized
 * negation of the owner machine's o flag register.
 */
package obrilia;

class OverflowClearCondition extends BinaryOperator {
	final Machine owner;

	OverflowClearCondition(Machine owner, String name, Signedness2 signedness, String label, Expression2 expression, String name2) {
		super(name, signedness, label, expression, name2);
		this.owner = owner;
	}

	@Override
	public Expression2 combine(Expression2 in1, Expression2 in2) {
		NotExpr notExpr =  new NotExpr(owner.flagOperand("o"));
		notExpr.setBoolSize();
		return notExpr;
	}
}
