/*
 * Root of the boolean term tree. Ordering compares simple class names first, so terms of one kind
 * group together, and only then calls compareSameKind, which may therefore cast its argument to
 * its own class.
 */
package obrilia;

import java.util.Map;

public abstract class Term implements Comparable {

	public abstract boolean evaluate(Map values);
	
	public abstract String render();

	public int compareTerms(Term s) {
		
		int t = getClass().getSimpleName().compareTo(s.getClass().getSimpleName());
		if (t != 0) {
			return t;
		}
		return compareSameKind(s);
	}

	protected abstract int compareSameKind(Term s);

	public abstract Term simplify();

	@Override
	public int compareTo(Object o) {
		return compareTerms((Term) o);
	}
	
}
