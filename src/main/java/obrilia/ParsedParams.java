/*
 * Holds the slots parsed from a comma-separated list and whether the list ended with "...".
 */
package obrilia;

class ParsedParams {
	final SlotList params;
	final boolean varargs;
	
	ParsedParams(SlotList params, boolean varargs) {
		this.params = params;
		this.varargs = varargs;
	}
}
