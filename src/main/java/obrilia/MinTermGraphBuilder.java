package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a boolean expression into a MinTermGraph: And, Or, Not, Xor and constants become terms;
 * a comparison of an expression with a constant (==, !=, signed < and >=) becomes a variable
 * defined over that expression; any other condition becomes a variable of its own.
 */
public class MinTermGraphBuilder
{
	/**
	 * The table collects every variable defined while the term is built, so setSource runs only
	 * after the whole expression has been converted.
	 */
	public MinTermGraph build(Expression2 expression)
	{
		ImplicationTable table = new ImplicationTable();
		Term term = toTerm(expression, table);
		table.setSource(term);
		return new MinTermGraph(term, table);
	}

	private Term toTerm(Expression2 e, ImplicationTable table)
	{
		if (e instanceof AndExpr || e instanceof OrExpr)
		{
			CompositeExpr junction = (CompositeExpr) e;
			List terms = new ArrayList();
			for (int i = 0; i < junction.childCount(); i++)
				terms.add(toTerm(junction.getChild(i), table));
			return new JunctionTerm(e instanceof AndExpr ? Connective.And : Connective.Or, terms);
		}
		if (e instanceof NotExpr)
			return new NotTerm(toTerm(((NotExpr) e).getChild(0), table));
		if (e instanceof XorExpr)
		{
			// x ^ y is (x && !y) || (!x && y)
			XorExpr xor = (XorExpr) e;
			Term result = toTerm(xor.getChild(0), table);
			// Xor folds left, and result appears twice in each step, so the term roughly doubles
			// per extra child: a ^ b ^ c expands (a ^ b) twice.
			for (int i = 1; i < xor.childCount(); i++)
			{
				Term next = toTerm(xor.getChild(i), table);
				result = new JunctionTerm(Connective.Or,
						new JunctionTerm(Connective.And, result, new NotTerm(next)),
						new JunctionTerm(Connective.And, new NotTerm(result), next));
			}
			return result;
		}
		if (e instanceof BoolConst)
			return new BoolConstant(((BoolConst) e).getValue());
		// Only a comparison whose third child is an integer constant gets a definition over its
		// first child; anything else falls through to a plain variable.
		if (e instanceof CompareExpr && ((CompareExpr) e).getChild(2) instanceof IntConst)
		{
			CompareExpr cmp = (CompareExpr) e;
			Expression2 exp = cmp.getChild(0);
			BitVector value = ((IntConst) cmp.getChild(2)).getNumber();
			switch (cmp.getOperator())
			{
			case EQUAL:
				return variable(new VariableDefinition(DefinitionType.Equal, exp, value), table);
			case NOT_EQUAL:
				// != and >= negate the same Equal and Less definitions that == and < use.
				return new NotTerm(variable(new VariableDefinition(DefinitionType.Equal, exp, value), table));
			case SIGNED_LESS:
				return variable(new VariableDefinition(DefinitionType.Less, exp, value), table);
			case SIGNED_MORE_EQUAL:
				return new NotTerm(variable(new VariableDefinition(DefinitionType.Less, exp, value), table));
			// Other operators, such as unsigned ones, make the whole comparison one opaque
			// variable below.
			default:
				break;
			}
		}
		return variable(new VariableDefinition(e), table);
	}

	private Term variable(VariableDefinition definition, ImplicationTable table)
	{
		return new VariableTerm(table.define(definition));
	}
}
