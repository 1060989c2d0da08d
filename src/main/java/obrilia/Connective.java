/*
 * The two junction kinds; opposite swaps them, as De Morgan negation needs.
 */
package obrilia;

public enum Connective {
	And, Or;

	public Connective opposite() {
		if (this == Or) {
			return And;
		}
		return Or;
	}
	
	
}
