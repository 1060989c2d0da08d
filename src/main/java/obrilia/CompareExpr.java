/*
 * Models a comparison whose three children are the left operand, a CompareOpConst and the right
 * operand, sized as a boolean. simplifyImpl wraps the operands in a CompareTerm and passes it
 * through eight rewrite steps in a fixed order. Each step returns its own argument when it does
 * not apply, and a step that resolves the comparison fills CompareTerm.result, which the later
 * steps pass on. Any changed term becomes either that result or a new CompareExpr.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class CompareExpr extends CompositeExpr
{
	private static final Logger log2 = Logger.forClass(CompareExpr.class);
	
	public CompareExpr(Collection children)
	{
		super(children);
		register();

		normalize();
		
		// Left and right share an equal trait, since they are compared at the same width; the
		// comparison itself is a boolean.
		if (! children.isEmpty())
			getChild(0).addEqualTrait(getChild(2));
		setBoolSize();
	}
	
	public CompareExpr(String unsignedSymbol, Expression2 left, Expression2 right)
	{
		this(Arrays.asList(new Expression2[] { left, new CompareOpConst(unsignedSymbol), right }));
	}
	
	public CompareExpr(CondCode op, Expression2 left, Expression2 right)
	{
		this(Arrays.asList(new Expression2[] { left, new CompareOpConst(op), right }));
	}
	
	@Override
	public String getKindName()
	{
		return "CMP";
	}


	@Override
	protected Expression2 simplifyImpl(List children)
	{
		/* apply each rewrite in turn; once a step produced a final result
		 * the later steps pass it on unchanged
		 */
		CompareTerm input = new CompareTerm(getChild(0), getChild(2), getOperator());

		CompareTerm output = input;
		
		output = combineNumericTerms(output);
		output = simplifyNegatedCompare(output);
		output = factorCommonTerms(output);
		output = canonicalizeOrder(output);
		output = foldBitToIntCompare(output);
		output = foldConstants(output);
		output = simplifyMuxCompare(output);
		output = expandConjunctionEq(output);
		
		// Reference inequality is the change test. It works because every step hands back the very
		// object it received when it does nothing, so a step that rebuilds an equal term still
		// counts as a change.
		if (output != input)
		{
			// A null operator marks a term that carries a final result instead of a comparison.
			if (output.op == null)
				return output.result;
			else
				return new CompareExpr(output.op, output.left, output.right);
		}
		else
			return this;
	}

	/**
	 * Rewrites left == 0, with an Or node on the left, into an AndExpr holding one EQUAL compare
	 * against the same zero for each child of that node. E.g. children a and b give AND(a == 0, b
	 * == 0).
	 */
	private CompareTerm expandConjunctionEq(CompareTerm x)
	{
		if (x.result != null) return x;
		
		if (x.op == CondCode.EQUAL)
		if (x.left instanceof Or)
		if (x.right.isValue(0L))
		{
			Or left = (Or)x.left;
			
			List newChildren = new ArrayList();
			for (Expression2 c : (List<Expression2>)left.getChildren())
			{
				CompareExpr child = new CompareExpr(CondCode.EQUAL, c, x.right);
				child.normalize();
				newChildren.add(child);
			}
			
			return new CompareTerm(new AndExpr(newChildren));
		}
		
		return x;
	}

	/**
	 * Splits each side that is an AddNode into its children. A child that is an AssociativeOp with
	 * an all-ones constant operand is not kept; its other operand goes to the opposite side
	 * instead. E.g. left AddNode(a, n), where n has other operand b, against right c gives left a
	 * and right AddNode(c, b).
	 */
	private CompareTerm factorCommonTerms(CompareTerm x)
	{
		if (x.result != null) return x;
		
		// move the negated terms to the other side
		
		ArrayList left = new ArrayList();// left
		ArrayList right = new ArrayList();// right
		
		// for both sides of the equation
		if ((splitNegations(x.left,left, right)// push negations to right
				| splitNegations(x.right, right, left)// push negations to left
			))
		return new CompareTerm(simplifyNode(left, x.left), simplifyNode(right, x.right), x.op);
		else
			return x;
	}
	
	/**
	 * Needs a non-empty list. One term is returned as it is, while several are summed in a new
	 * AddNode that shares the replaced side's equal trait.
	 */
	private Expression2 simplifyNode(List e, Expression2 identity)
	{
		assert (e.size() > 0);
		
		if (e.size() == 1)
			return (Expression2)e.get(0);
		else
		{
			AddNode result = new AddNode(e);
			result.addEqualTrait(identity);
			return result;
		}
	}
	
	/**
	 * Appends kept terms to side and moved operands to negatives, and returns true when at least
	 * one operand was moved. A node that is not an AddNode goes to side whole.
	 */
	private boolean splitNegations(Expression2 e, List side, List negatives)
	{
		boolean flag = false;
		
		if (e instanceof AddNode)
		{
			for (Expression2 c : (List<Expression2>)((AddNode)e).getChildren())
			{
				if (c instanceof AssociativeOp)
				{
					AssociativeOp neg = (AssociativeOp)c;
					if (neg.hasConstantOperand() && neg.getConstantOperand().isAllOnes())
					{
						negatives.add(neg.getOtherOperand());
						flag = true;
						continue;
					}
				}
				
				side.add(c);
			}
		}
		else
			side.add(e);
		
		return flag;
	}

	/**
	 * When one side is BIT_TO_INT(b) and the other is the constant 0 or 1, the compare is replaced
	 * by b, NOT b or a constant, because b can only be 0 or 1.
	 */
	private CompareTerm foldBitToIntCompare(CompareTerm x)
	{
		if (x.result != null) return x;
		
		// compare of a BIT_TO_INT against 0 or 1, with the constant on the left
		Expression2 bit = null;
		boolean swapped = false;
		boolean comparedToZero = false;
		
		if ((x.left.isValue(0L) || x.left.isValue(1L)) && x.right instanceof BitToIntExpr)
		{
			bit = ((CompositeExpr)x.right).getChild(0);
			swapped = false;
			comparedToZero = x.left.isValue(0L);
		}
		else if ((x.right.isValue(0L) || x.right.isValue(1L)) && x.left instanceof BitToIntExpr)
		{
			bit = ((CompositeExpr)x.left).getChild(0);
			swapped = true;
			comparedToZero = x.right.isValue(0L);
		}
		
		if (bit != null)
		{
			CondCode op = x.op;
			// Mirroring makes the operator read as constant op bit. E.g. BIT_TO_INT(b) > 0 becomes
			// 0 < b, which holds only when b is 1 and so folds to b.
			if (swapped)
				op = op.mirror();
			
			if (comparedToZero)
			{
				if (op == CondCode.NOT_EQUAL || op.isLess())
					return new CompareTerm(bit);
				else if (op == CondCode.EQUAL || op.isMoreEqual())
				{
					// 0 == b and 0 >= b hold only when b is 0. The NotExpr shares the bit's equal
					// trait so it keeps the bit's size.
					Expression2 e = new NotExpr(bit);
					e.addEqualTrait(bit);
					return new CompareTerm(e);
				}
				else if (op.isMore())
				{
					Expression2 e = InstructionEmitter.boolConst(false);
					e.addEqualTrait(bit);
					return new CompareTerm(e);
				}
				else if (op.isLessEqual())
				{
					Expression2 e = InstructionEmitter.boolConst(true);
					e.addEqualTrait(bit);
					return new CompareTerm(e);
				}
				else
					assert false : this;
			}
			else
			{
				// Against 1: 1 == b and 1 <= b need b = 1, while 1 != b and 1 > b need b = 0. 1 <
				// b never holds and 1 >= b always does.
				if (op == CondCode.EQUAL || op.isLessEqual())
					return new CompareTerm(bit);
				else if (op == CondCode.NOT_EQUAL || op.isMore())
				{
					Expression2 e = new NotExpr(bit);
					e.addEqualTrait(bit);
					return new CompareTerm(e);
				}
				else if (op.isLess())
				{
					Expression2 e = InstructionEmitter.boolConst(false);
					e.addEqualTrait(bit);
					return new CompareTerm(e);
				}
				else if (op.isMoreEqual())
				{
					Expression2 e = InstructionEmitter.boolConst(true);
					e.addEqualTrait(bit);
					return new CompareTerm(e);
				}
				else
					assert false : this;
			}
		}
		
		return x;
	}

	/**
	 * Folds two IntConst operands with BitVector.compareBy. Two equal operands fold to what the
	 * operator gives for any value compared with itself, found by comparing a one-bit zero with
	 * itself, e.g. true for EQUAL and false for NOT_EQUAL.
	 */
	private CompareTerm foldConstants(CompareTerm x)
	{
		if (x.result != null) return x;
		
		if (x.left instanceof IntConst && x.right instanceof IntConst)
		{
			IntConst __;
			boolean result;
			
			__ = (IntConst)x.left;
			BitVector leftValue = __.getNumber();
			
			__ = (IntConst)x.right;
			BitVector rightValue = __.getNumber();
			
			result = leftValue.compareBy(
					x.op, rightValue);
			
			return new CompareTerm(InstructionEmitter.boolConst(result));
		}
		else if (x.left.equals(x.right))
		{
			BitVector a = BitVector.ofWidth(1, 0L);
			
			boolean result = a.compareBy(x.op, a);
			
			return new CompareTerm(InstructionEmitter.boolConst(result));
		}
		else
			return x;
	}

	/**
	 * Handles a Ternary compared EQUAL with 0 or 1 whose children 1 and 2 are the constants 1 and
	 * 0. The result is child 0, or its simplified NotExpr when the compare is against 0. Constants
	 * 0 and 1 in that order invert the choice, and any other pair leaves the term unchanged.
	 */
	private CompareTerm simplifyMuxCompare(CompareTerm x)
	{
		if (x.result != null) return x;
		
		if (x.op == CondCode.EQUAL)
		if (x.left instanceof Ternary)
		if (x.right.isValue(0L) || x.right.isValue(1L))
		{
			Ternary mux = (Ternary)x.left;
			boolean negation = x.right.isValue(0L);
			
			if (mux.getChild(1).isValue(1L) && mux.getChild(2).isValue(0L))
				;
			else if (mux.getChild(1).isValue(0L) && mux.getChild(2).isValue(1L))
				negation = ! negation;
			else
				return x;
			
			Expression2 expr;
			if (negation)
			{
				expr = new NotExpr(mux.getChild(0)).simplified();
			}
			else
				expr = mux.getChild(0);

			return new CompareTerm(expr);
		}
		
		return x;
	}

	/**
	 * Subtracts the smaller side constant from both sides, so one side's constant becomes zero.
	 * E.g. a + 10 == b + 20 has min 10 and gives a + 0 == b + 10.
	 */
	private CompareTerm combineNumericTerms(CompareTerm x)
	{
		// a + b ... + 10 == c + d + .... + 20
		
		MergeTerm left = appendChild(x.left);
		MergeTerm right = appendChild(x.right);
		
		if (left != null && right != null)
		{
			BitVector min = BitVector.min(left.constant.getNumber(), right.constant.getNumber());

			// With a zero minimum nothing would change, yet a rebuilt term would still count as a
			// change in simplifyImpl.
			if (min.isZero()) return x;
			
			left.constant = new IntConst(left.constant.getNumber().subtract2(min));
			left.constant.addEqualTrait(x.left);
			
			right.constant = new IntConst(right.constant.getNumber().subtract2(min));
			right.constant.addEqualTrait(x.right);
			
			return new CompareTerm(left.build(), right.build(), x.op);
		}
		
		return x;
	}
	
	/**
	 * Returns a MergeTerm for an IntConst alone, or for an AddNode with an IntConst child, with
	 * the remaining children in a new list. If several children are IntConst, the last one is
	 * taken. Any other node gives null, which stops the merge.
	 */
	private MergeTerm appendChild(Expression2 x)
	{
		if (x instanceof IntConst)
		{
			return new MergeTerm((IntConst)x, null);
		}
		else if (x instanceof AddNode)
		{
			AddNode term = (AddNode)x;
			
			List others = new ArrayList();
			IntConst constant = null;
		
			for (Expression2 c : (List<Expression2>)term.getChildren())
			{
				if (c instanceof IntConst)
				{
					constant = (IntConst)c;
					continue;
				}
			
				others.add(c);
			}
			
			if (constant != null)
				return new MergeTerm(constant, others);
		}
		
		return null;
	}
	
	private CompareTerm canonicalizeOrder(CompareTerm x)
	{
		// pass the unknowns to the left & constants to the right.
		// make sure we have <= or < relations, otherwise swap the terms.

		if (x.result != null) return x;
		
		// A false from shouldSwap means the order is reversed: the operands swap and the operator
		// is mirrored, e.g. 5 < x becomes x > 5.
		if (! shouldSwap(x.left, x.right, x.op))
			return new CompareTerm(x.right, x.left, x.op.mirror());
		else
			return x;
	}
	
	/**
	 * Keeps the same operands with the opposite operator and shares this node's equal trait;
	 * NotExpr uses it to remove a negation.
	 */
	public CompareExpr negated()
	{
		CompareExpr o = new CompareExpr(getOperator().negate(), getChild(0), getChild(2));
		o.addEqualTrait(this);
		return o;
	}

	public CondCode getOperator()
	{
		CompareOpConst op = (CompareOpConst)getChild(1);
		return op.getOp();
	}

	public CondCode getCondCode()
	{
		return getOperator();
	}

	/**
	 * Classifies each side with addChild2 and acts only when at least one side is Negated and
	 * neither is Normal. Equality compares swap sides and take asExpression of each, e.g. -a == 5
	 * becomes -5 == a. A negated left against a number under a less or more operator splits into
	 * an OrExpr or AndExpr with a compare against the sign-bit constant. Other cases are logged
	 * and kept.
	 */
	private CompareTerm simplifyNegatedCompare(CompareTerm x)
	{
		CompareOperand left = addChild2(x.left);
		CompareOperand right = addChild2(x.right);

		if (left.kind != OperandKind.Negated && right.kind != OperandKind.Negated)
			return x;
			
		// in any case both operands should not be normal.
		if (left.kind != OperandKind.Normal && right.kind != OperandKind.Normal)
		{
			if (x.op == CondCode.EQUAL || x.op == CondCode.NOT_EQUAL)
				return new CompareTerm(right.asExpression(), left.asExpression(), x.op);
			else if (left.kind == OperandKind.Negated && right.kind == OperandKind.Number && x.op.isLess())
			{
				Expression2 size = InstructionEmitter.signBitConst(left.asExpression().size.getSize());
				OrExpr e = new OrExpr
						(
								new CompareExpr(x.op, right.asExpression(), left.asExpression()),
								new CompareExpr(CondCode.EQUAL, left.asExpression(), size)
						);
				
				return new CompareTerm(e);
			}
			else if (left.kind == OperandKind.Negated && right.kind == OperandKind.Number && x.op.isMore())
			{
				Expression2 size = InstructionEmitter.signBitConst(left.asExpression().size.getSize());
				AndExpr e = new AndExpr
						(
								new CompareExpr(x.op, right.asExpression(), left.asExpression()),
								new CompareExpr(CondCode.NOT_EQUAL, left.asExpression(), size)
						);

				return new CompareTerm(e);
			}
			else
			{
				// warn: Unknown case.
				log2.warn("Unknown case involving negation in a comparision. Will create non perfect code.");
			}
		}

		return x;
	}
	
	/**
	 * Marks a NegExpr, or an AssociativeOp with an all-ones constant operand, as Negated and keeps
	 * the operand underneath it. An IntConst is Number, and anything else is Normal.
	 */
	private CompareOperand addChild2(Expression2 x)
	{
		if (x instanceof NegExpr)
		{
			NegExpr neg = (NegExpr)x;
			return new CompareOperand(this, OperandKind.Negated, x, neg.getChild(0));
		}
		else if (x instanceof IntConst)
		{
			return new CompareOperand(this, OperandKind.Number, x, null);
		}
		else if (x instanceof AssociativeOp)
		{
			// syntax for detecting negative numbers operands.
			AssociativeOp neg = (AssociativeOp)x;
			if (neg.hasConstantOperand() && neg.getConstantOperand().isAllOnes())
				return new CompareOperand(this, OperandKind.Negated, x, neg.getOtherOperand());
		}
		
		return new CompareOperand(this, OperandKind.Normal, x, null);
	}
	
	/**
	 * Returns true to keep the current order. IntConst ranks rightmost, then Variable2, then
	 * VariableExpression or Register. For two registers, or two nodes of one class, a less or
	 * less-equal operator keeps the order and a more or more-equal one swaps it, so results lean
	 * to < and <=. Equality operators and differing classes fall back to COMPARATOR's order.
	 */
	private boolean shouldSwap(Expression2 leftOperand, Expression2 rightOperand, CondCode op)
	{
		if (leftOperand instanceof IntConst && ! (rightOperand instanceof IntConst))
			return false;
		
		if (rightOperand instanceof IntConst)
			return true;

		if (leftOperand instanceof Variable2 && ! (rightOperand instanceof Variable2))
			return false;
		
		if (rightOperand instanceof Variable2)
			return true;
		
		boolean leftIsRegister = leftOperand instanceof VariableExpression || leftOperand instanceof Register;
		boolean rightIsRegister = rightOperand instanceof VariableExpression || rightOperand instanceof Register;
		
		if (leftIsRegister && rightIsRegister)
		{
			if (op.isLess() || op.isLessEqual())
				return true;
			else if (op.isMore() || op.isMoreEqual())
				return false;
			else
				return COMPARATOR.compareExpressions(leftOperand, rightOperand) < 0;
		}
		else if (rightIsRegister && ! leftIsRegister)
			return false;
		else if (leftIsRegister)
			return true;
		
		// fallback to compare order:
		// - if equal class types, but
		//   then compare
		// - terms to a total order
		// first use the comparison primitive
		if (leftOperand.getClass().equals(rightOperand.getClass()))
		{
			if (op.isLess() || op.isLessEqual())
				return true;
			else if (op.isMore() || op.isMoreEqual())
				return false;
			else 
				return COMPARATOR.compareExpressions(leftOperand, rightOperand) < 0;
		}
		else
			return COMPARATOR.compareExpressions(leftOperand, rightOperand) < 0;
	}

	@Override
	public ArityKind arity()
	{
		return ArityKind.EXACTLY_THREE;
	}
	
	@Override
	public ChildrenKind getChildrenKind()
	{
		return ChildrenKind.MIXED;
	}
}
