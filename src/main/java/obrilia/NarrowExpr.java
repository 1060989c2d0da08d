/*
 * Narrows one operand to this node's size and simplifies by rules tried in order. It returns the
 * operand when Context2 judges the two the same, and distributes over a ternary. It truncates an
 * integer constant and drops a masked AND from a two-way OR. It pushes the narrowing into both
 * operands of a binary OR or AND. It cancels or shortens a widening or sign extension below it.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class NarrowExpr extends CompositeExpr
{
	private static final Logger log3 = Logger.forClass(NarrowExpr.class);
	public NarrowExpr(Collection exprs)
	{
		super(exprs);
		register();
	}
	public NarrowExpr(Expression2 expr)
	{
		super(expr);
		register();
	}
	@Override
	public String getKindName() { return "NARROW"; }
	@Override
	protected Expression2 simplifyImpl(List list)
	{
		Expression2 x = getChild(0);
		if (Context2.instance.isSame(this, x))
			return x;
		Expression2 ec = expandConditional();
		if (ec != null)
			return ec;
		if (x instanceof IntConst)
		{
			IntConst c = (IntConst)x;
			// The constant must be wider than the target, and truncation keeps this node's
			// getSize() width.
			assert x.size.getSize() > size.getSize();
			IntConst z = new IntConst(c.getNumber().truncate(size.getSize()));
			z.addEqualTrait(this);
			return z;
		}
		if (x instanceof Or)
		{
			Or or = (Or)x;
			Expression2 rest = null;
			AndExpression andNode = null;
			if (or.getChild(0) instanceof AndExpression)
			{
				andNode = (AndExpression)or.getChild(0);
				rest = or.getChild(1);
			}
			else if (or.getChild(1) instanceof AndExpression)
			{
				andNode = (AndExpression)or.getChild(1);
				rest = or.getChild(0);
			}
			// Only a two-child OR holding a two-child AND with a constant operand qualifies; when
			// that constant passes isMaskedTo(false, size), the AND side is dropped and only the
			// OR's other operand is narrowed.
			if (andNode != null && or.childCount() == 2)
			{
				IntConst mask0 = null;
				Expression2 other = null;
				if (andNode.getChild(0) instanceof IntConst)
				{
					mask0 = (IntConst)andNode.getChild(0);
					other = andNode.getChild(1);
				}
				else if (andNode.getChild(1) instanceof IntConst)
				{
					mask0 = (IntConst)andNode.getChild(1);
					other = andNode.getChild(0);
				}
				if (mask0 != null && andNode.childCount() == 2)
				{
					if (mask0.isMaskedTo(false, size))
					{
						Expression2 n = new NarrowExpr(rest);
						n.addEqualTrait(this);
						return n;
					}
				}
			}
		}
		if (x instanceof Or || x instanceof AndExpression)
		{
			CompositeExpr y = (CompositeExpr)x;
			// Builds a new binary node of the operand's class from its two operands, each narrowed
			// on its own.
			if (y.childCount() == 2)
			{
				Expression2 c0 = new NarrowExpr(y.getChild(0));
				c0.addEqualTrait(this);
				Expression2 c1 = new NarrowExpr(y.getChild(1));
				c1.addEqualTrait(this);
				CompositeExpr z = (CompositeExpr)NodeFactory.INSTANCE.newNode(y.getClass(), c0, c1);
				return z;
			}
		}
		//narrow(conv(x), B) -> x if B is the size of x, narrow(x, B) if B is smaller, else conv(x, B)
		if (x instanceof WidenExpression || x instanceof SignExtend)
		{
			CompositeExpr y = (CompositeExpr)x;
			Expression2 z = y.getChild(0);
			if (this.size == z.size)
				return z;
			else
				if (this.size.getSize() < z.size.getSize())
				{
					Expression2 n = new NarrowExpr(z);
					n.addEqualTrait(this);
					return n;
				}
				else
				{
					CompositeExpr z2 = (CompositeExpr)NodeFactory.INSTANCE.newNode(y.getClass(), z);
					z2.addEqualTrait(this);
					return z2;
				}
		}
		return this;
	}
	private long sizeMask()
	{
		long ret;
		if (size == TypeKind.Int1)
			ret = 0xFF;
		else
			if (size == TypeKind.Int2)
				ret = 0xFFff;
			else
				throw new RuntimeException();
		return ret;
	}
	@Override
	public ChildrenKind getChildrenKind() { return ChildrenKind.CHILDREN_NO_BOOLS; }
	@Override
	public ArityKind arity() { return ArityKind.EXACTLY_ONE; }
}
