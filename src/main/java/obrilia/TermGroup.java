/*
 * Tallies the coefficient of one base for AddNode.groupByBase: plain occurrences add to count,
 * constant multipliers go to terms, and the total is a BitVector sized by the owner.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class TermGroup
{
	int count;
	List/*<IntConst>*/ terms;
	final AddNode owner;
	
	TermGroup(AddNode owner)
	{
		this.owner=owner;
		count=0;
		terms=new ArrayList<>();
	}
	
	public void addTerm(IntConst value)
	{
		terms.add(value);
	}
	public void addCount(int value)
	{
		assert(value!=0);
		count+=value;
	}
	public boolean isConstant()
	{
		return buildSum().isZero();
	}
	public boolean isUnitary()
	{
		return buildSum().isOne();
	}
	private BitVector buildSum()
	{
		BitVector sum=BitVector.of(owner,count);
		for(Iterator/*<IntConst>*/ it=terms.iterator();it.hasNext();)
		{
			IntConst one=(IntConst)it.next();
			sum=sum.add(one.getNumber());
		}
		return sum;
	}
	public IntConst toSum()
	{
		// A lone multiplier with no count is returned as the same object; otherwise a new IntConst
		// of the total is built, e.g. count 1 and terms [2] give 3.
		if(terms.size()==1&&count==0)
			return (IntConst)terms.get(0);
		IntConst result=new IntConst(buildSum());
		result.addEqualTrait(owner);
		return result;
	}
}
