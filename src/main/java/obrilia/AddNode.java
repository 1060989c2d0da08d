/*
 * Represents a sum of two or more terms and reduces it when simplified. simplifyImpl calls the
 * helpers in a fixed order: flattenChildren merges nested sums into one list, rebuild turns
 * negations into products by -1, pairwiseReduce takes out and adds the constants, and groupByBase
 * merges terms over the same base, with a TermGroup per base. Any leftover constant is moved into
 * a register address if the sum holds one. The remaining methods read a base-plus-constant pair
 * and fold two constant operands.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public final class AddNode extends CompositeExpr implements ExpressionRewriter{
	
	public AddNode(Collection nodes)
	{
		super(nodes);
		register();
	}
	public AddNode(Expression2 lhs,Expression2 rhs,Expression2... rest)
	{
		super(argsOf(lhs,rhs,rest));
		register();
	}

	@Override
	public String getKindName()
	{return "ADD";}
	
	@Override
	protected Expression2 simplifyImpl(java.util.List newElems)
	{
		// Constants are taken out before groupByBase so that none becomes a base of its own.
		// Example: 3 + x + 5 leaves [x] with the constant 8, which is then added back as a term.
		List<Expression2> orig_children=flattenChildren();
		rebuild(orig_children);
		IntConst result_num=pairwiseReduce(orig_children);
		List<Expression2> orig_children2=groupByBase(orig_children);
		// A constant that is not zero is folded into a register address when one exists; a zero
		// constant is not added back here.
		if(result_num!=null&&!result_num.isZero())
		{
			IntConst addr=foldStepIntoRecurrence(result_num,orig_children2);
			if(addr!=null)
			{
				orig_children2.add(addr);
			}
		}
		else if(orig_children2.isEmpty())
			orig_children2.add(InstructionEmitter.constant(0L,this));
		// A single term replaces the sum, including the zero added above for an empty list.
		// Children equal to the current ones keep this node and only sort it. Anything else builds
		// a new AddNode.
		if(orig_children2.size()==1) // neutral element of this node is 0!
			return orig_children2.get(0);
		else if(sameChildren(orig_children2))
			sortChildList();
		else
			return new AddNode(orig_children2);
		return this;
	}
	
	// replaces each negation by a multiplication with -1
	private void rebuild(List<Expression2> orig_children)
	{
		// The list is changed in place, so its length and positions stay the same; the index moves
		// past each new product, so it is not visited again.
		for(int idx=0;idx<orig_children.size();)
		{
			Expression2 expr1=orig_children.get(idx);
			if(expr1 instanceof NegExpr)
			{
				Expression2 operand=((CompositeExpr)expr1).getChild(0);
				final SignedMultiply newMult=new SignedMultiply(operand,InstructionEmitter.constant(-1L,operand));
				newMult.addEqualTrait(operand);
				orig_children.set(idx++,newMult);
			}
			else
				idx++;
		}
	}
	// folds the constant into the address of a register reference, if there is one
	private IntConst foldStepIntoRecurrence(IntConst result_num,List<Expression2> orig_children2)
	{
		assert(!result_num.isZero());
		// At most one AddressExpression over a RegisterRef is expected. Its register is cast to
		// Address, shifted by the constant and rebuilt with the old traits in place of the old
		// term. Returning null tells the caller the constant was absorbed, e.g. address 16 plus 8
		// becomes address 24.
		AddressExpression addr=null;
		for(Expression2 one:orig_children2)
		{
			if(one instanceof AddressExpression)
			{
				Expression2 address= ((CompositeExpr)one).getChild(0);
				if(address instanceof RegisterRef)
				{
					assert(addr==null);
					addr=((AddressExpression)one);
				}
			}
		}
		if(addr!=null)
		{
			RegisterRef regRef=(RegisterRef) addr.getChild(0);
			Address orig2=(Address)regRef.getRegister();
			Address af=AddressFactory.ofAddress(orig2.address+result_num.getLongValue());
			RegisterRef regRef2=new RegisterRef(af);
			regRef2.addEqualTrait(regRef);
			AddressExpression addr2=new AddressExpression(regRef2);
			addr2.addEqualTrait(addr);
			boolean success=orig_children2.remove(addr);
			assert(success);
			orig_children2.add(addr2);
			return null;
		}
		else
			return result_num;
	}
	/**
	 * Removes every IntConst from the caller's list. Returns null if there was none, and the same
	 * object if there was one. Otherwise it returns a new BitVector sum that starts from a zero
	 * sized by this node, e.g. [x, 3, 5] leaves [x] and returns 8.
	 */
	@Nullable private IntConst pairwiseReduce(List<Expression2> orig_children)
	{
		List<IntConst> relevant_children=null;
		for(Iterator<Expression2> it=orig_children.iterator();it.hasNext();)
		{
			Expression2 one=it.next();
			if(one instanceof IntConst)
			{
				if(relevant_children==null)
					relevant_children=new ArrayList<>();
				relevant_children.add((IntConst)one);
				it.remove();
			}
		}
		if(relevant_children==null)
			return null;
		if(relevant_children.size()==1)
			return relevant_children.get(0);
		BitVector bi=BitVector.of(this,0);
		for(IntConst one:relevant_children)
			bi=bi.add(one.getNumber());
		IntConst bi_const=new IntConst(bi);
		bi_const.addEqualTrait(this);
		return bi_const;
	}
	// f*3+f*(-5) = f*(-2)
	private List<Expression2> groupByBase(List<Expression2> orig_children)
	{
		// Groups are keyed by HashMap equality, so the output follows map order, not input order.
		// A product with a constant adds that constant as its other operand's coefficient, and any
		// other term counts once. A group summing to zero is dropped. A sum of one leaves the bare
		// base, and a base from one original term keeps that term. Otherwise a new product is
		// built, e.g. x*2 + x gives x*3.
		Map<Expression2,TermGroup> groups=new HashMap<>();
		Map<Expression2,List<Expression2>> orig=new HashMap<>();
		for(Expression2 one:orig_children)
		{
			IntConst num;
			Expression2 data;
			int num_const;
			if(one instanceof AssociativeOp&&((AssociativeOp)one).hasConstantOperand())
			{
				AssociativeOp mult_comp=(AssociativeOp)one;
				data=mult_comp.getOtherOperand();
				num=mult_comp.getConstantOperand();
				num_const=0;
			}
			else
			{
				data=one;
				num=null;
				num_const=1;
			}
			if(!groups.containsKey(data))
				groups.put(data,new TermGroup(this));
			if(!orig.containsKey(data))
				orig.put(data,new ArrayList<>());
			if(num!=null)
				groups.get(data).addTerm(num);
			else
				groups.get(data).addCount(num_const);
			orig.get(data).add(one);
		}
		for(Iterator<Map.Entry<Expression2,TermGroup>> it=groups.entrySet().iterator();it.hasNext();)
		{
			Map.Entry<Expression2,TermGroup> one=it.next();
			if(one.getValue().isConstant())
				it.remove();
		}
		List<Expression2> result=new ArrayList<>();
		for(Map.Entry<Expression2,TermGroup> one:groups.entrySet())
		{
			TermGroup grp=one.getValue();
			Expression2 baseValue=one.getKey();
			if(grp.isUnitary())
				result.add(baseValue);
			else if(orig.get(baseValue).size()==1)
				result.addAll(orig.get(baseValue));
			else
			{
				AssociativeOp multComp=new SignedMultiply(baseValue,grp.toSum()); // baseValue*(terms+count)
				multComp.addEqualTrait(this);
				result.add(multComp);
			}
		}
		return result;
	}
	/**
	 * Breadth-first, so (a + (b + c)) + d yields d, a, b, c.
	 */
	private List<Expression2> flattenChildren()
	{
		List<Expression2> result=new ArrayList<>();
		List<Expression2> queue=new ArrayList<>();
		queue.add(this);
		while(!queue.isEmpty())
		{
			Expression2 expr=queue.remove(0);
			if(expr instanceof AddNode)
				queue.addAll(((AddNode)expr).getChildren());
			else
				result.add(expr);
		}
		return result;
	}
  
	/**
	 * Outside dry calls, a variable named local plus a constant counts as zero operands.
	 */
	@Override
	public int countOperands(boolean dry_calls)
	{
		if(!dry_calls&&getChild(0) instanceof VariableExpression&&getChild(1) instanceof IntConst&&"local".equals(((VariableExpression)getChild(0)).getVariableName()))
			return 0;
		return super.countOperands(dry_calls);
	}
	
	/**
	 * Both getters below need this; if both children are constants, child 0 is taken as the
	 * constant.
	 */
	public boolean isRecurrencePair()
	{
		return childCount()==2&&(getChild(0) instanceof IntConst||getChild(1) instanceof IntConst);
	}
	public Expression2 getNonRecurrenceTerm()
	{
		assert(isRecurrencePair());
		if(getChild(0) instanceof IntConst)
			return getChild(1);
		else
			return getChild(0);
	}
	public IntConst getRecurrence()
	{
		assert(isRecurrencePair());
		if(getChild(0) instanceof IntConst)
			return (IntConst)getChild(0);
		else
			return (IntConst)getChild(1);
	}
	/**
	 * Both operands must be IntConst.
	 */
	@Override
	public Expression apply(Expression lhs,Expression rhs)
	{
		BitVector lhs2=((IntConst)lhs).getNumber();
		BitVector rhs2=((IntConst)rhs).getNumber();
		return new IntConst(lhs2.add(rhs2));
	}
	@Override
	public boolean matchesLeft(Expression lhs)
	{return ((IntConst)lhs).isZero();}
	@Override
	public boolean matchesRight(Expression rhs)
	{return false;}
	
	@Override
	public ChildrenKind getChildrenKind()
	{return ChildrenKind.CHILDREN_NO_BOOLS;}
	@Override
	public ArityKind arity()
	{return ArityKind.AT_LEAST_TWO_ONE_IS_PROMOTED;}
}
