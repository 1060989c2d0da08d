/*
 * An And or Or over a sorted set of sub-terms. Its simplification groups comparison terms by
 * variable and rewrites each group into fewer comparisons. simplify calls flatten, which puts
 * CmpTerms into a bucket per variable and passes each bucket of two or more to reduce. reduce
 * tries range merging first, then bound merging, then equality merging, and keeps the first result
 * that changes the set. Results with the same connective are spliced back in; terms that are not
 * comparisons pass through.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class JunctionTerm extends SetTerm {
	
	public Connective getConnective() {
		return connective;
	}

	/**
	* For get a uniform ordering of the members. 
	*/
	private final static Comparator ORDER = new CmpComparator();
	
	private final Connective connective;
	
	public JunctionTerm(Connective connective, Term ...  terms) {
		this(connective, Arrays.asList(terms));
	}
	
	public JunctionTerm(Connective connective, Collection collection) {
		super(collection);
		this.connective = connective;
	}

	@Override
	public boolean evaluate(Map values) {
		// one records whether any member is true and all whether every member is true, so an empty
		// Or gives false and an empty And gives true.
		boolean one = false;
		boolean all = true;
		for(Term s : (SortedSet<Term>) terms) {
			boolean rs = s.evaluate(values);
			one = one || rs;
			all = all && s.evaluate(values);
		}
		return connective == Connective.Or ? one : all;
	}

	@Override
	public String render() {
		return join(connective == Connective.Or ? "||" :  "&&");
	}

	protected String join(String symbol) {
		final StringBuilder sb = new StringBuilder("(");
		// first stays false until the first member has been appended, so the symbol goes only
		// between members, as in (a && b).
		boolean first = false;
		for (Term term : (SortedSet<Term>) terms) {
			if (first) {
				sb.append(" ").append(symbol).append(" ");
			}
			else {
				first = true;
			}
			sb.append(term.render());
		}
		sb.append(")");
		return sb.toString();
	}
	
	/**
	 * Rewrite term with shared variables
	 */
	@Override
	protected Term reduce(Variable variable, SortedSet terms) {
		// Or(a < 7, a = 7) => a <= 7, the ranges should be the same, not 3 bounds
		SortedSet rangeFix = reduceRanges(variable, terms);
		// Example: Or(a = 3, a = 4, a = 5) changes under reduceRanges, so that result is used and
		// bound merging is never tried.
		final SortedSet result; 
		if (rangeFix.equals(terms)) {
			SortedSet boundsFix = reduceBounds(variable, terms);
			if (boundsFix.equals(terms)) {
				result = mergeEquals(terms);
			}
			else {
				result = new TreeSet(boundsFix);
			}
		}
		else { 
			result = rangeFix;
		}
		// A single survivor replaces the junction. For example, And(a = 3, a = 4) passes the first
		// two stages unchanged, mergeEquals turns it into FALSE, and FALSE is returned alone.
		if (result.size() == 1) {
			return (Term) result.first();
		}
		return new JunctionTerm(connective, result);
	}


	/**
	 * Changes only And groups that contain an EQUAL. Such a group becomes one FALSE when it holds
	 * two distinct equalities or when another comparison fails for the equal value; otherwise it
	 * becomes just that equality. Or groups, and And groups without an EQUAL, come back as an
	 * unchanged copy.
	 */
	private SortedSet mergeEquals(SortedSet terms) {
		SortedSet equals = new TreeSet();
		SortedSet others = new TreeSet();
		for (Object term : terms) {
			CmpTerm cmp = (CmpTerm) term;
			if (cmp.getOperator() == ComparisonOp.EQUAL) {
				equals.add(cmp);
			}
			else {
				others.add(cmp);
			}
		}
		if (getConnective() == Connective.And && !equals.isEmpty()) {
			SortedSet result = new TreeSet();
			// Two different equals can never be true in And
			// a = 3 and a = 4 => false
			if (equals.size() > 1) {
				result.add(new BoolConstant(false));
			}
			else {
				boolean ok = true;
				for (Object other : others) {
					// if other does not match merge defaults to false
					if (!matches((CmpTerm)other, ((CmpTerm)equals.first()).getValue())) {
						ok = false;
					}
				}
				// if all other matches we can merge to the equals
				if (!ok) {
					result.add(new BoolConstant(false));
				}
				else {
					result.add(equals.first());
				}
			}
			return result;
		}
		return new TreeSet(terms);
	}
	
	private boolean matches(CmpTerm other, BitVector value) {
		return other.holdsBetween(value, other.getValue());
	}

	/**
	 * Collects the values of the middle operator, EQUAL under Or and NOT_EQUAL under And. Each
	 * consecutive run of at least three values, starting at the first remaining value, becomes a
	 * range: Or(a = 3, a = 4, a = 5) becomes And(a <= 5, a >= 3), simplified, and the same values
	 * under And become Or(a > 5, a < 3). Shorter runs stay as single comparisons, and every other
	 * comparison passes through.
	 */
	private SortedSet reduceRanges(Variable variable, SortedSet terms) {
		Signedness3 sign = getSign(terms);
		// SIGNED is filled in so that the ordering comparisons built below have a definite sign.
		if (sign == Signedness3.UNDEF) {
			sign = Signedness3.SIGNED; // Signedness does not care for equal
		}
		final SortedSet sinusses = new TreeSet();
		final SortedSet cosinusses = new TreeSet();
		final ComparisonOp middle;
		final ComparisonOp upper;
		final ComparisonOp lower;
		if (connective == Connective.Or) {
			middle = ComparisonOp.EQUAL;
			lower = ComparisonOp.MORE_EQUAL;
			upper = ComparisonOp.LESS_EQUAL;
		}
		else {
			middle = ComparisonOp.NOT_EQUAL;
			lower = ComparisonOp.LESS;
			upper = ComparisonOp.MORE;
		}
			
		for (Object term : terms) {
			CmpTerm cmp = (CmpTerm) term;
			if (cmp.getOperator() == middle) {
				sinusses.add(cmp.getValue());
			}
			else {
				cosinusses.add(cmp);
			}
		}
		final SortedSet result = new TreeSet();
		result.addAll(cosinusses);
		// Each pass removes at least start, because start is within start..end or is removed on
		// its own, so the loop ends.
		while (!sinusses.isEmpty()) {
			// The while also removed elements during the loop so copy it
			Iterator iterator = sinusses.iterator();
			BitVector start = (BitVector) iterator.next();
			BitVector end = start;
			while (iterator.hasNext()) {
				// Find next 
				BitVector next = (BitVector) iterator.next();
				if (next.equalsValue(end.increment())) {
					end = next;
				}
			}
			// Only occour rules shorter then two entries  
			if (end.decrement().decrement().compareWithFlags(ComparisonOp.MORE_EQUAL, sign, start)) {
				Term lowerCondtion = new JunctionTerm(connective.opposite(), 
														new CmpTerm(variable, upper, sign, end),  
														new CmpTerm(variable, lower, sign, start));
				result.add(lowerCondtion.simplify());
				
				// Removed all junction term in the big term
				BitVector cursor = start;
				while (cursor.compareWithFlags(ComparisonOp.LESS_EQUAL, sign, end)) {
					sinusses.remove(cursor);
					cursor=cursor.increment();
				}
			}
			else {
				result.add(new CmpTerm(variable, middle, sign, start));
				sinusses.remove(start);
			}
		}
		return result;
	}

	/**
	 * Returns the first defined sign among the terms, or UNDEF if none has one, and throws when
	 * two terms carry different defined signs.
	 */
	private Signedness3 getSign(SortedSet terms) {
		CmpTerm lastTerm  = null;
		Signedness3 sign = Signedness3.UNDEF;
		for (Object term : terms) {
			CmpTerm cmp = (CmpTerm) term;
			if (cmp.getSign() != Signedness3.UNDEF) {
				if (sign == Signedness3.UNDEF) {
					sign = cmp.getSign();
					lastTerm = cmp;
				}
				else if (sign != cmp.getSign()) {
					throw new RuntimeException("Two terms differ in their signess " + lastTerm.toString() + " vs " + cmp);
				}
			}
		}
		return sign;
	}

	/**
	 * Works on the strict forms sorted by CmpComparator and merges only neighbouring pairs. Each
	 * pass of the loop either replaces the first two entries with one merged term or moves the
	 * first entry across unchanged.
	 */
	private SortedSet reduceBounds(Variable variable, SortedSet terms) {
		Signedness3 sign = getSign(terms);
		final List list = new ArrayList(terms);
		// Switch all <= or >= to < or > to make comparing simpler
		for (int x=0; x < list.size(); x++) {
			list.set(x, ((CmpTerm)list.get(x)).toStrict());	
		}
		Collections.sort(list, ORDER);
		final SortedSet result = new TreeSet();
		
		while (!list.isEmpty()) {
			CmpTerm first = (CmpTerm) list.get(0);
			if (list.size() > 1) {
				CmpTerm next = (CmpTerm) list.get(1);
				// Or(a < 5, a > 5): LESS ranks before MORE at the same bound, and the pair becomes
				// a != 5.
				if (connective == Connective.Or && first.getValue().equalsValue(next.getValue()) && 
					first.getOperator() == ComparisonOp.LESS && next.getOperator() == ComparisonOp.MORE) {
					list.remove(0);
					list.remove(0);
					result.add(new CmpTerm(variable, ComparisonOp.NOT_EQUAL, sign, first.getValue()));
				}
				else if (connective == Connective.Or && first.getValue().equalsValue(next.getValue()) && 
						first.getOperator() == ComparisonOp.EQUAL && next.getOperator() == ComparisonOp.MORE) {
					// Or(a = 5, a > 5) means a >= 5, written strictly as a > 4.
					list.remove(0);
					list.remove(0);
					result.add(new CmpTerm(variable, ComparisonOp.MORE, sign, first.getValue().decrement()));
				}
				else if (connective == Connective.Or && first.getValue().equalsValue(next.getValue()) && 
						first.getOperator() == ComparisonOp.LESS && next.getOperator() == ComparisonOp.EQUAL) {
					// Or(a < 5, a = 5) means a <= 5, written strictly as a < 6.
					list.remove(0);
					list.remove(0);
					result.add(new CmpTerm(variable, ComparisonOp.LESS, sign, first.getValue().increment()));
				}
				else if (connective == Connective.And && first.getValue().increment().equalsValue(next.getValue()) && 
						first.getOperator() == ComparisonOp.NOT_EQUAL && 
						next.getOperator() == ComparisonOp.LESS) {
					// And(a != 4, a < 5) leaves a < 4.
					list.remove(0);
					list.remove(0);
					result.add(new CmpTerm(variable, ComparisonOp.LESS, sign, first.getValue()));
				}
				else if (connective == Connective.And && first.getValue().increment().equalsValue(next.getValue()) && 
						first.getOperator() == ComparisonOp.MORE && 
						next.getOperator() == ComparisonOp.NOT_EQUAL) {
					// And(a > 4, a != 5) leaves a > 5.
					list.remove(0);
					list.remove(0);
					result.add(new CmpTerm(variable, ComparisonOp.MORE, sign, first.getValue().increment())); 
				}
				else if (connective == Connective.And && first.getValue().increment().increment().equalsValue(next.getValue()) && 
						first.getOperator() == ComparisonOp.MORE && 
						next.getOperator() == ComparisonOp.LESS) {
					// And(a > 4, a < 6) allows only 5, so the pair becomes a = 5.
					list.remove(0);
					list.remove(0);
					result.add(new CmpTerm(variable, ComparisonOp.EQUAL, sign, first.getValue().increment())); 
				}
				else {
					list.remove(0);
					result.add(first);
				}
			}
			else {
				list.remove(0);
				result.add(first);
			}
		}
		return result;
	}

	@Override
	public Term simplify() {
		// One member left after flattening is returned simplified on its own, so And(x) reduces to
		// x. Otherwise every member is simplified once more under a new junction with the same
		// connective.
		assert terms.size() > 0 : "Problem with "+this;
		SortedSet c = flatten();
		assert c.size() > 0 : "Problem with "+this;
		if (c.size() == 1) {
			return ((Term) c.first()).simplify();
		}
		else {
			SortedSet result = new TreeSet();
			for (Object term : c) {
				result.add(((Term) term).simplify());
			}
			return new JunctionTerm(connective, result);
		}
	}

	/**
	 * Groups comparisons by variable. A variable with one comparison keeps it untouched, and a
	 * larger group goes through reduce. A reduced junction with this connective is spliced in
	 * member by member rather than nested.
	 */
	private SortedSet flatten() {
		final Map termsPerVariable = new HashMap();
		final SortedSet other = new TreeSet();
		for (Object term : terms) {
			if (term instanceof CmpTerm) {
				CmpTerm cmp = (CmpTerm) term;
				Variable variable = cmp.getVariable();
				if (!termsPerVariable.containsKey(variable)) {
					termsPerVariable.put(variable, new TreeSet());
				}
				((SortedSet) termsPerVariable.get(variable)).add(cmp);
			}
			else {
				other.add(term);
			}
		}
		final SortedSet result = new TreeSet();
		result.addAll(other);
		for (Object elem : termsPerVariable.entrySet()) {
			Map.Entry e = (Map.Entry) elem;
			if (((SortedSet) e.getValue()).size() == 1) {
				result.addAll((Collection) e.getValue());
			}
			else {
				Term r = reduce((Variable) e.getKey(), (SortedSet) e.getValue());
				// Merge the list to be in the same junction
				if (r instanceof JunctionTerm) {
					JunctionTerm in = (JunctionTerm) r;
					if (in.getConnective() == getConnective()) {
						result.addAll(in.terms);
					}
					else {
						result.add(r);
					}
				}
				else {
					result.add(r);
				}
			}
		}
		assert result.size() > 0;
		return result;
	}

	@Override
	protected String getName() {
		return connective == Connective.Or ? "Or" : "And";
	}
	
}
