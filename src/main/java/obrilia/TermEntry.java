/*
 * A mutable record that pairs a term with a negation flag and the definition it was matched to.
 * setDefinition caches the definition's type and value, so getType and getValue return null until
 * it is called.
 */
package obrilia;

public class TermEntry {
	public final Term term;
	public boolean negated;
	
	public VariableTerm varTerm;
	public VariableDefinition definition;
	public DefinitionType type;
	public BitVector value;
	public int index;
	
	public void setDefinition(VariableDefinition definition) {
		this.definition = definition;
		this.type = definition.getType();
		this.value = definition.getValue();
	}
	
	public TermEntry(Term term) {
		this.term = term;
	}
	
	@Override
	public String toString() {
		return (negated ? "NOT" : "") +" "+definition;
	}
	
	public DefinitionType getType() {
		return type;
	}
	
	public BitVector getValue() {
		return value;
	}
	
	public Expression2 getExp() {
		return definition.getExp();
	}
	
	public boolean matches(DefinitionType definitionType, boolean negate) {
		// True only when both the definition type and the negation flag match.
		return definitionType == type && negate == negated;
	}

}
