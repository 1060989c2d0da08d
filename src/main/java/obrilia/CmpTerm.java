/*
 * A comparison of one variable against a constant bit-vector bound, with a signedness that decides
 * how ordering operators compare. Simplification only turns non-strict operators into strict ones.
 * Negation flips the operator and keeps the bound. Ordering inside sorted sets goes by variable
 * index, then by the bound compared unsigned, then by operator.
 */
package obrilia;

import java.util.Map;

public class CmpTerm extends Term {

	private final Variable variable;
	private final Signedness3 sign;
	private final ComparisonOp operator;
	private final BitVector value;
	
	public CmpTerm(Variable variable, ComparisonOp operator, Signedness3 sign, BitVector value) {
		if (operator.isOrdering()) {
			// Operators that report isOrdering need a definite sign. This check runs only when
			// assertions are enabled.
			assert sign != Signedness3.UNDEF : "The sign '" + sign + "' is not sufficent for '" + operator + "'";
		}
		
		this.value = value;
		this.operator = operator;
		this.sign = sign;
		
		this.variable = variable;
	}
	
	@Override
	public boolean evaluate(Map values) {
		throw new RuntimeException();
	}

	@Override
	public String render() {
		return toString();
	}

	@Override
	public String toString() {
		String signPrefix;
		if (sign == Signedness3.SIGNED) {
			signPrefix = "s";
		}
		else 	if (sign == Signedness3.UNSIGNED) { 
			signPrefix = "u";
		}
		else { 
			signPrefix ="";
		}
		// The prefix is s or u by sign, and empty for UNDEF. Only signed terms print the bound as
		// a signed number; all others print it in unsigned decimal.
		return String.format("Cmp(%s %s%s %s)", variable, signPrefix, operator, sign == Signedness3.SIGNED ? value.signedString() : value.toDecimalString());
	}
	

	@Override
	protected int compareSameKind(Term s) {
		final CmpTerm other = (CmpTerm) s;
		int result = variable.compareIndex(other.variable);
		if (result != 0) {
			return result;
		}
		
		if (value.compareBy(CondCode.UNSIGNED_LESS, other.value)) {
			return -1;
		}
		if (value.compareBy(CondCode.UNSIGNED_MORE, other.value)) {
			return 1;
		}
		
		// Ties on variable and bound fall back to the enum declaration order of the operator, not
		// the fixed rank used by CmpComparator.
		return operator.compareTo(other.operator);
	}
	
	/**
	 * Turns >= and <= into the strict > and < by moving the bound by one.
	 * {@code
	 *   a >= 5 => a > 4
	 *   a <= 5 => a < 6
	 * }
	 * Strict operators are easier to compare.
	 */
	public CmpTerm toStrict() {
		if (operator == ComparisonOp.MORE_EQUAL) {
			return new CmpTerm(variable, ComparisonOp.MORE, sign, value.decrement());
		}
		
		if (operator == ComparisonOp.LESS_EQUAL) {
			return new CmpTerm(variable, ComparisonOp.LESS, sign, value.increment());
		}
		
		return this;
	}
	
	public Variable getVariable() {
		return variable;
	}
	
	public ComparisonOp getOperator() {
		return operator;
	}
	
	public BitVector getValue() {
		return value;
	}
	
	public Signedness3 getSign() {
		return sign;
	}
	
	/**
	 * Negate the operator,
	 *  var < value    ->   var >=  value
	 */
	public Term negate() {
		return new CmpTerm(variable, operator.negate(), sign, value);
	}

	public boolean holdsBetween(BitVector a, BitVector b) {
		// Tests a against b with this term's operator and sign, so holdsBetween(x, getValue())
		// asks whether the value x satisfies the term.
		return a.compareBy(getCmpType(), b);
	}
	
	public CondCode getCmpType() {
		return CondCode.of(operator, sign);
	}

	@Override
	public Term simplify() {
		return toStrict();
	}

}
