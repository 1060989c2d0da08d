/*
 * A numbered variable whose equality, hash and ordering come from the index alone. The name is
 * derived from the index at construction and is what toString returns.
 */
package obrilia;

public class Variable implements Comparable{

	private final int index;
	private final String name;

	public Variable(int s) {
		this.index = s;
		this.name = VariableNames.variableName(index);
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Variable variable = (Variable) o;

		return index == variable.index;

	}

	@Override
	public int hashCode() {
		return index;
	}

	/**
	 * Compares explicitly instead of subtracting, and returns only -1, 0 or 1.
	 */
	public int compareIndex(Variable v) {
		
		if (index == v.index) {
			return 0;
		}
		else if (index < v.index) {
			return -1;
		}
		else {
			return 1;
		}
	}

	@Override
	public int compareTo(Object o) {
		return compareIndex((Variable) o);
	}
}
