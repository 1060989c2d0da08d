/*
 * A negation that wraps exactly one term in its set. simplify pushes the negation inward. Over a
 * junction it negates each member recursively and flips the connective. Over a comparison it flips
 * the operator, and any other term stays wrapped.
 */
package obrilia;

import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * 
 *  Not(a)
 *  Not(Or(x, y)) => And(Not(x), Not(y))
 * 
 */
public class NotTerm extends SetTerm {
	
	public NotTerm(Term term) {
		super();
		addTerm(term);
	}
	
	@Override
	public boolean evaluate(Map values) {
		// Only the first member is read; the constructor adds exactly one.
		return !((Term) terms.first()).evaluate(values);
	}

	@Override
	public String render() {
		assert terms.size() == 1;
		return "(!"+((Term) terms.first()).render()+")";
	}

	@Override
	public Term simplify() {
		Term inner = (Term) terms.first(); 
		if (inner instanceof JunctionTerm) {
			// Not(a and b) => Not(a) or Not(b)
			JunctionTerm jt = (JunctionTerm) inner;
			SortedSet nots = new TreeSet();
			for (Object elem : jt.terms) {
				Term iterm = (Term) elem;
				nots.add(new NotTerm(iterm).simplify());
			}
			return new JunctionTerm(jt.getConnective().opposite(), nots);
		}
		if (inner instanceof CmpTerm) {
			return ((CmpTerm) inner).negate().simplify();
		}
		return this; // VariableTerm
	}

	@Override
	protected Term reduce(Variable variable, SortedSet terms) {
		throw new RuntimeException();
	}

}
