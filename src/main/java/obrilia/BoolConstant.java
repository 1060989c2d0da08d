/*
 * A boolean literal term. It evaluates to its stored value whatever the variable map holds, prints
 * and renders as TRUE or FALSE, and is its own simplification. Equality, hashing and same-kind
 * ordering go by the value alone.
 */
package obrilia;

import java.util.Map;

public class BoolConstant extends Term {

	private final boolean value;

	public BoolConstant(boolean value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return String.valueOf(value).toUpperCase();
	}
	
	@Override
	public boolean evaluate(Map values) {
		return value;
	}

	@Override
	public String render() {
		return String.valueOf(value).toUpperCase();
	}

	public boolean getValue() {
		return value;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		BoolConstant other = (BoolConstant) o;
		
		return value == other.value;
	}
	
	@Override
	public int hashCode() {
		return value ? 1 : 0;
	}

	@Override
	protected int compareSameKind(Term s) {
		boolean other =  ((BoolConstant) s).getValue();
		if (other == getValue()) {
			return 0;
		}
		// The values differ here, so a true other means this is false: false sorts before true.
		return other ? -1 : 1;
	}

	@Override
	public Term simplify() {
		return this;
	}
	
}
