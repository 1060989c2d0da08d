/*
 * Base for n-ary boolean nodes. register links the node's equal trait to every child.
 * assertNonEmpty hands the node to BooleanSimplifier only when OpCounter finds more than one
 * counted operation in the tree under it, and otherwise returns the node itself. Subclass
 * constructors call register after super, once the children are set.
 */
package obrilia;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NaryExpr extends CompositeExpr
{
	protected NaryExpr(Collection newChildren)
	{
		super(newChildren);
	}

	protected NaryExpr(Expression2... newChildren)
	{
		super(newChildren);
	}
	
	@Override
	protected final void register()
	{
		super.register();
		
		for (Expression2 c : (List<Expression2>)getChildren())
			addEqualTrait(c);
	}
	
	/** true when the tree holds more than one boolean operation */
	private boolean trackSimplify()
	{
		AtomicInteger count = new AtomicInteger();
		
		new OpCounter(this, count).visit(this);
		
		return count.get() > 1;
	}
	
	protected Expression2 assertNonEmpty()
	{
		if (trackSimplify())
			return new BooleanSimplifier().simplify(this);
		else
			return this;
	}
	
}
