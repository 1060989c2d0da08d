package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A condition as a Term, with the ImplicationTable that says what its variables stand for.
 */
public class MinTermGraph
{
	private Term term;
	private final ImplicationTable table;

	public MinTermGraph(Term term, ImplicationTable table)
	{
		this.term = term;
		this.table = table;
	}

	/**
	 * Simplifies the term: negations move inwards and comparisons of one expression merge.
	 */
	public void compact()
	{
		// The term is replaced, but the final table is kept, so the new term is read with the same
		// variable mapping.
		term = term.simplify();
	}

	public ImplicationTable getTable()
	{
		return table;
	}

	public Expression2 toExpression()
	{
		return toExpression(term);
	}

	private Expression2 toExpression(Term t)
	{
		if (t instanceof BoolConstant)
			return InstructionEmitter.boolConst(((BoolConstant) t).getValue());
		if (t instanceof VariableTerm)
			return table.expressionOf(((VariableTerm) t).getVariable());
		if (t instanceof CmpTerm)
		{
			CmpTerm cmp = (CmpTerm) t;
			Expression2 left = table.comparedExpression(cmp.getVariable());
			IntConst right = new IntConst(cmp.getValue());
			right.addEqualTrait(left);
			CompareExpr compare = new CompareExpr(cmp.getCmpType(), left, right);
			compare.setBoolSize();
			return compare;
		}
		if (t instanceof NotTerm)
			return new NotExpr(toExpression((Term) ((NotTerm) t).terms.first()));
		if (t instanceof JunctionTerm)
		{
			JunctionTerm junction = (JunctionTerm) t;
			List children = new ArrayList();
			for (Iterator it = junction.terms.iterator(); it.hasNext();)
				children.add(toExpression((Term) it.next()));
			// A junction with one child returns that child alone, with no And or Or node around
			// it.
			if (children.size() == 1)
				return (Expression2) children.get(0);
			// In the order the simplifier sorts the children of an associative node, so that a
			// result that is already minimal compares equal to its input.
			Collections.sort(children, Expression2.COMPARATOR);
			return junction.getConnective() == Connective.And ? (Expression2) new AndExpr(children) : new OrExpr(children);
		}
		// Any Term subclass not listed above ends here with an exception.
		throw new RuntimeException("Unknown term " + t);
	}
}
