/*
 * A boolean variable used as a term. Evaluation looks the variable up in the given map and unboxes
 * the result. Rendering, equality and hashing all go through the variable.
 */
package obrilia;

import java.util.Map;

public class VariableTerm extends Term {

	private final Variable variable;

	public VariableTerm(Variable variable) {
		this.variable = variable;
	}
	
	@Override
	public String toString() {
		return variable.toString();
	}

	@Override
	public boolean evaluate(Map values) {
		// The map must hold a Boolean for this variable: a missing key gives null, and unboxing it
		// throws NullPointerException.
		return (Boolean) values.get(variable);
	}

	@Override
	public String render() {
		return variable.toString();
	}

	public Variable getVariable() {
		return variable;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		VariableTerm that = (VariableTerm) o;

		return variable != null ? variable.equals(that.variable) : that.variable == null;

	}

	@Override
	public int hashCode() {
		return variable != null ? variable.hashCode() : 0;
	}

	@Override
	protected int compareSameKind(Term s) {
		VariableTerm other = (VariableTerm) s;
		// Orders by printed name, not by index as Variable.compareTo does.
		return this.variable.toString().compareTo(other.variable.toString());
	}

	@Override
	public Term simplify() {
		return this;
	}
	
}
