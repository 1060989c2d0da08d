package obrilia;

public enum DefinitionType {
	ExpOnly,
	/**
	 * Equal with negation means not equal.
	 */
	Equal, // Use with negated if you want not equal so we have less enums
	Less, // Use with negated if you want >= 
}
