/*
 * Simplifies a boolean expression over comparisons by way of a truth table. simplify builds and
 * compacts a MinTermGraph, then fills a TruthTable with one row per assignment of the graph
 * table's variables. It solves a cover for that table, turns the cover into a sum-of-products
 * Term, and sets the Term as the table's cover to rebuild an expression. Rows whose assignment
 * breaks a relation between definitions of one group become don't-care rows, so the solver may
 * give them either value.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BooleanSimplifier
{
	private final static Logger log = Logger.forClass(BooleanSimplifier.class);
	private static final boolean debugChecks = false;

	public Expression2 simplify(final Expression2 expression)
	{
		// The input must not be marked when it arrives.
		assert !expression.isMarked();
	
		final MinTermGraphBuilder builder = new MinTermGraphBuilder();
		final MinTermGraph graph = builder.build(expression);
		graph.compact();
	
		final ImplicationTable table = graph.getTable();
		final TruthTable truthTable = buildTruthTable(table);
		if (log.isDebugEnabled()) {
		}
		if (log.isDebugEnabled()) {
		}
		// Only the count of true rows is limited; over 130 throws, and the message gives all three
		// counts.
		if (truthTable.countTrue() > 130) {
			throw new RuntimeException("The truth table is too complex." + " It contains " + truthTable.countTrue() +
					" true, " + truthTable.countFalse() + " false and " + truthTable.countDontCare() +
					" don't matter values.");
		}
	
		final CoverSolver solver = new CoverSolver(truthTable);
		final Cover cover = solver.computeCover();
		final Term term = buildExpression(cover);
		table.setCover(term);
	
		final MinTermGraph resultGraph = table.toGraph();
		resultGraph.compact();
		final Expression2 result = resultGraph.toExpression();
		// An equal result gives back the input object itself, so an unchanged expression keeps its
		// identity.
		if (result.equals(expression))
			return expression;
		return result;
	}

	/**
	 * Each ConstantTerm becomes a BoolConstant. Each Cube becomes an And of its literals, and
	 * those terms are joined by Or. A one-item list is used directly instead of being wrapped.
	 */
	private Term buildExpression(final Cover cover)
	{
		final List terms = new ArrayList();
		for (final ProductTerm aCover : (Iterable<ProductTerm>) cover) {
			if (aCover instanceof ConstantTerm) {
				final ConstantTerm constant = (ConstantTerm) aCover;
				terms.add(new BoolConstant(constant.getValue()));
			} else if (aCover instanceof Cube) {
				final Cube cube = (Cube) aCover;
				final List literals = new ArrayList();
				for (int i = 0; i < cube.getVariableCount(); i++) {
					final Literal literal = cube.getLiteral(i);
					// A Normal literal adds variable i and a Negated one adds its negation; any
					// other literal value adds nothing. Example: literals Normal, other, Negated
					// give And(v0, Not(v2)).
					if (literal == Literal.Normal) {
						literals.add(new VariableTerm(new Variable(i)));
					} else if (literal == Literal.Negated) {
						literals.add((new NotTerm(
								new VariableTerm(new Variable(i)))));
					}
				}
	
				assert !literals.isEmpty();
				if (literals.size() == 1) {
					terms.add(literals.get(0));
				} else {
					terms.add(new JunctionTerm(Connective.And,
							literals));
				}
			} else {
				// Any other ProductTerm type fails here.
				throw new RuntimeException();
			}
		}
		assert !terms.isEmpty();
		if (terms.size() == 1) {
			return (Term) terms.get(0);
		}
		return new JunctionTerm(Connective.Or, terms);
	}

	/**
	 * The row count comes from the variable count, so every possible assignment of the variables
	 * is tried.
	 */
	private TruthTable buildTruthTable(final ImplicationTable table)
	{
	    final Map variables = table.getVariables();
	    final TruthTable resultTable = new TruthTable(variables.size());
	    for (int i = 0; i < resultTable.getRowCount(); i++) {
	        // A row whose assignment breaks no group relation gets the source's value; any other
	        // row can never occur, so it is marked DontMatter.
	        final Map assignment = assignment(i, variables.size());
	        TruthValue value;
			if (isSatisfied(table, assignment)) {
	            final Term sourceExpression = table.getSource();
	            final boolean sourceValue = sourceExpression.evaluate(assignment);
	        	value = sourceValue ? TruthValue.True : TruthValue.False;
	        }
	        else
	        	value = TruthValue.DontMatter;
			resultTable.setOutput(i, value);
	    }
	    return resultTable;
	}

	/**
	 * The assignment is accepted only when every group passes; a table with no groups accepts
	 * every row.
	 */
	private boolean isSatisfied(final ImplicationTable table, final Map assignment)
	{
		for (final Iterator iterator = table.getGroups().values().iterator(); iterator.hasNext();) {
			final List group = (List) iterator.next();
			if (!checkGroup(group, assignment))
				return false;
		}
		return true;
	}

	/**
	 * Tests every ordered pair of distinct definitions in the group, so each pair is checked in
	 * both orders and the cost grows with the square of the group size.
	 */
	private boolean checkGroup(final List group, final Map assignment)
	{
		for (final Iterator uIterator = group.iterator(); uIterator.hasNext();) {
			final VariableDefinition u = (VariableDefinition) uIterator.next();
			final boolean uValue = (boolean) ((Boolean) assignment.get(new Variable(u.getIndex())));
			for (final Iterator vIterator = group.iterator(); vIterator.hasNext();) {
				final VariableDefinition v = (VariableDefinition) vIterator.next();
				if (v == u)
					continue;
				final boolean vValue = (boolean) ((Boolean) assignment.get(new Variable(v.getIndex())));

				if (!checkPair(v, vValue, u, uValue)) {
					if (log.isDebugEnabled()) {
					}
					return false;
				}
			}
		}
		return true;
	}

	private boolean checkPair(final VariableDefinition first, final boolean firstValue, final VariableDefinition second, final boolean secondValue)
	{
		// Two equality tests against different values cannot both hold, so only both true is
		// rejected.
		if (first.getType() == DefinitionType.Equal && second.getType() == DefinitionType.Equal) {
			assert first.getValue() != second.getValue();
			final boolean bothTrue = firstValue && secondValue;
			return !bothTrue;
		} else if (first.getType() == DefinitionType.Less && second.getType() == DefinitionType.Less) {
			assert first.getValue() != second.getValue();
			assert first.isCompatible(second);

			final CondCode condition = first.getCmpType(ComparisonOp.LESS);

			final boolean lessTrue;
			final boolean moreTrue;
			// Decides which definition has the smaller bound, using the comparison kind that suits
			// their types.
			if (first.getValue().compareBy(condition, second.getValue())) {
				lessTrue = firstValue;
				moreTrue = secondValue;
			} else {
				lessTrue = secondValue;
				moreTrue = firstValue;
			}
			return !(lessTrue && !moreTrue);
		} else if (first.getType() == DefinitionType.Less && second.getType() == DefinitionType.Equal) {
			return checkLessEqual(first, firstValue, second, secondValue);
		} else if (first.getType() == DefinitionType.Equal && second.getType() == DefinitionType.Less) {
			return checkLessEqual(second, secondValue, first, firstValue);
		} else {
			// A pair where either side is ExpOnly is always accepted; any other mix of types falls
			// through to the exception.
			if (first.getType() == DefinitionType.ExpOnly || second.getType() == DefinitionType.ExpOnly)
				return true;
		}
		throw new RuntimeException();
	}

	/**
	 * first is the less-than test and second the equality test. When the equality is false any
	 * value of the less-than test is possible.
	 */
	private boolean checkLessEqual(final VariableDefinition first, final boolean firstValue, final VariableDefinition second, final boolean secondValue)
	{
		if (!secondValue)
			return true;

		// With x equal to v, a true x < b needs v < b. Example: x < 5 true with x == 7 is
		// rejected, and x < 5 false with x == 3 is rejected.
		final boolean lessTrue = firstValue && first.getValue().compareBy(first.getCmpType(ComparisonOp.LESS_EQUAL), second.getValue());
		final boolean moreTrue = !firstValue && first.getValue().compareBy(first.getCmpType(ComparisonOp.MORE), second.getValue());

		final boolean bothTrue = lessTrue || moreTrue;

		return !bothTrue;
	}

	/**
	 * Variable bit takes bit number bit of the row index; the shift binds tighter than the AND.
	 * Example: row 5 with 3 variables gives v0 true, v1 false, v2 true.
	 */
	private Map assignment(final int rowIndex, final int variableCount)
	{
		final Map map = new HashMap();
		for (int bit = 0; bit < variableCount; bit++) {
			map.put(new Variable(bit), (rowIndex & 1 << bit) != 0);
		}
		return map;
	}
}
