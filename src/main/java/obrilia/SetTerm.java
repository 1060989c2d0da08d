/*
 * Base for terms that keep their operands in a TreeSet ordered by Term.compareTo, so members are
 * deduplicated and kept sorted. Equality and hashing go by the member set. Subclasses supply
 * reduce, which merges the comparisons on one variable.
 */
package obrilia;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Used for and/or/not already sorted
 * 
 */
public abstract class SetTerm extends Term {

	public final SortedSet terms = new TreeSet();
	
	protected SetTerm() {
		super();
	}
	
	protected SetTerm(Collection terms) {
		for (Object term : terms) {
			addTerm((Term) term);
		}
	}
	
	protected final void addTerm(Term term) {
		// A term that compares equal to an existing member is dropped by the TreeSet.
		terms.add(term);
	}
	
	@Override
	public String toString() {
		return getName()+"("+ StringUtil2.join(terms, ", ")+")";
	}

	protected String getName() {
		return getClass().getSimpleName().replace("Term", "");
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SetTerm setTerm = (SetTerm) o;

		return terms != null ? terms.equals(setTerm.terms) : setTerm.terms == null;

	}

	@Override
	public int hashCode() {
		return terms != null ? terms.hashCode() : 0;
	}

	@Override
	protected int compareSameKind(Term s) {
		SetTerm o = (SetTerm) s;
		if (o.terms.size() !=  this.terms.size()) {
			// Larger sets sort first: when this set has 3 members and the other has 2, the result
			// is 2 - 3 = -1. Sets of equal size are then compared member by member.
			return o.terms.size() - this.terms.size();
		}
		
		Iterator oi = o.terms.iterator();
		Iterator ti = this.terms.iterator();
		while(oi.hasNext()) {
			int r = ((Term) oi.next()).compareTerms((Term) ti.next());
			if (r != 0) {
				return r;
			}
		}
		return 0;
	}
	
	protected abstract Term reduce(Variable variable, SortedSet comparisons);

	public SortedSet getTerms() {
		return terms;
	}
}
