/*
 * Describes a binary operator by its symbol, sign handling, character set and result type, and
 * builds comparison expressions from two operands. combine casts both operands to the operator's
 * signedness through MethodEmitter before wrapping them in a normalized CompareExpr, while
 * hasAnyChar tests flag characters against the operator's chars.
 */
package obrilia;

import javax.annotation.Nullable;

public class BinaryOperator {

	final String symbol;

	final Signedness2 sign;

	final String chars;

	final Expression2 resultType;

	String label;

	boolean hasFlag;

	/**
	 * True as soon as one character of operatorFlags occurs in chars, and an empty argument gives
	 * false. Example: chars "su" and flags "xu" match on 'u'.
	 */
	public boolean hasAnyChar(String operatorFlags) {
		for (int i = 0; i < operatorFlags.length(); i++) {
			char c = operatorFlags.charAt(i);
			if (chars.indexOf(c) != -1) {
				return true;
			}
		}
		return false;
	}

	public BinaryOperator(String symbol, Signedness2 sign, String chars, Expression2 resultType) {
		this.symbol = symbol;
		this.sign = sign;
		this.chars = chars;
		this.resultType = resultType;
	}

	public BinaryOperator(String symbol, Signedness2 sign, String chars, Expression2 resultType, String label) {
		this(symbol, sign, chars, resultType);
		this.label = label;
	}

	public BinaryOperator(String symbol, Signedness2 sign, String chars, Expression2 resultType, String label,
			boolean hasFlag) {
		this(symbol, sign, chars, resultType);
		this.label = label;
		this.hasFlag = hasFlag;
	}

	@Nullable
	public Expression2 combine(Expression2 a, Expression2 b) {
		if (sign == Signedness2.signed) {
			a = MethodEmitter.markSigned(a);
			b = MethodEmitter.markSigned(b);
		} else if (sign == Signedness2.unsigned) {
			a = MethodEmitter.markUnsigned(a);
			b = MethodEmitter.markUnsigned(b);
		} else {
			assert sign == Signedness2.unknown || sign == Signedness2.noSign;
		}
		CompareExpr expr = new CompareExpr(symbol, a, b);
		expr.normalize();
		return expr;
	}
}
