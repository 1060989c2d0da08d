package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The boolean variables of a condition and what each stands for (a VariableDefinition), the
 * condition itself as a Term over them, and the groups of definitions over one expression
 * (x == 1, x == 2, x < 5), whose values depend on each other.
 */
public class ImplicationTable
{
	/**
	 * A definition's index is its position in this list.
	 */
	private final List definitions = new ArrayList();
	private final Map variables = new LinkedHashMap();
	private final Map groups = new LinkedHashMap();
	/**
	 * Group expressions in first-seen order; an expression's position is the variable index its
	 * CmpTerms use.
	 */
	private final List groupExpressions = new ArrayList();
	private Term source;
	private Term cover;

	/**
	 * The variable of the definition; an equal definition made before gives the same variable.
	 */
	Variable define(VariableDefinition definition)
	{
		// Linear search; equal means same type, equal expression and equal value.
		for (Iterator it = definitions.iterator(); it.hasNext();)
		{
			VariableDefinition known = (VariableDefinition) it.next();
			if (known.getType() == definition.getType() && known.getExp().equals(definition.getExp())
					&& known.getValue().equalsValue(definition.getValue()))
				return new Variable(known.getIndex());
		}
		definition.setIndex(definitions.size());
		definitions.add(definition);
		Variable variable = new Variable(definition.getIndex());
		variables.put(variable, definition);
		// ExpOnly definitions get a variable but join no group, so they never become comparisons.
		if (definition.getType() != DefinitionType.ExpOnly)
		{
			List group = (List) groups.get(definition.getExp());
			if (group == null)
			{
				group = new ArrayList();
				groups.put(definition.getExp(), group);
				groupExpressions.add(definition.getExp());
			}
			group.add(definition);
		}
		return variable;
	}

	/** Variable to VariableDefinition, one entry per variable. */
	public Map getVariables()
	{
		return variables;
	}

	void setSource(Term source)
	{
		this.source = source;
	}

	public Term getSource()
	{
		return source;
	}

	/** Expression to the List of VariableDefinitions over it. */
	public Map getGroups()
	{
		return groups;
	}

	public void setCover(Term cover)
	{
		this.cover = cover;
	}

	/**
	 * The cover as a graph in which each variable of an equality or ordering definition is a
	 * comparison of its expression, so comparisons of one expression can merge.
	 */
	public MinTermGraph toGraph()
	{
		// The cover must be set first; a null cover passes through toComparisons unchanged.
		return new MinTermGraph(toComparisons(cover), this);
	}

	private Term toComparisons(Term term)
	{
		if (term instanceof VariableTerm)
		{
			VariableDefinition definition = (VariableDefinition) variables.get(((VariableTerm) term).getVariable());
			if (definition.getType() == DefinitionType.ExpOnly)
				return term;
			// Comparison variables count groups, not definitions: e.g. with groups over x and then
			// y, every comparison of y uses variable 1.
			Variable exp = new Variable(groupExpressions.indexOf(definition.getExp()));
			// Every type other than Equal and ExpOnly becomes LESS, with the definition's sign
			// passed along.
			ComparisonOp op = definition.getType() == DefinitionType.Equal ? ComparisonOp.EQUAL : ComparisonOp.LESS;
			return new CmpTerm(exp, op, definition.getSign(), definition.getValue());
		}
		if (term instanceof NotTerm)
			return new NotTerm(toComparisons((Term) ((NotTerm) term).terms.first()));
		if (term instanceof JunctionTerm)
		{
			JunctionTerm junction = (JunctionTerm) term;
			List terms = new ArrayList();
			for (Iterator it = junction.terms.iterator(); it.hasNext();)
				terms.add(toComparisons((Term) it.next()));
			return new JunctionTerm(junction.getConnective(), terms);
		}
		// Any other kind of term is returned as it is.
		return term;
	}

	/** The expression a VariableTerm stands for. */
	Expression2 expressionOf(Variable variable)
	{
		// For variables from define only; a CmpTerm's variable is a group index and needs
		// comparedExpression.
		return ((VariableDefinition) variables.get(variable)).getExp();
	}

	/** The expression the Variable of a CmpTerm compares. */
	Expression2 comparedExpression(Variable variable)
	{
		// Matches by index through Variable.equals; throws when no group has that index.
		for (int i = 0; i < groupExpressions.size(); i++)
			if (new Variable(i).equals(variable))
				return (Expression2) groupExpressions.get(i);
		throw new RuntimeException("No expression for " + variable);
	}
}
