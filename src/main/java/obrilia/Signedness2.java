package obrilia;

/** Data type describing the sign of an integer expression for arithmetic operators. */
public enum Signedness2 {
	/**
	 * noSign and unknown both leave operands unconverted in BinaryOperator.combine.
	 */
	signed, unsigned, noSign, unknown;
}
