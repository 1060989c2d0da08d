package obrilia;

/**
 * Kind of comparison operand, as found by the negation check.
 */
enum OperandKind
{
	/** should not know what does it contain*/
	Normal,
	/** is a number*/
	Number,
	/** Confirmed to contain a negated expression, not number. */
	Negated;
}
