/*
 * Guava Function mapping an Issue to its message text, used by StripeLayout to build the joined
 * HTML tooltip; non-Issue input fails the cast.
 */
package obrilia;

import com.google.common.base.Function;

import javax.annotation.Nullable;

class TooltipFunction implements Function
{
	final StripeLayout layout;

	TooltipFunction(StripeLayout layout)
	{
		this.layout = layout;
	}

	public Object textOf(@Nullable Issue issue)
	{
		assert issue != null;
		return issue.getMessage();
	}

	public Object apply(Object from)
	{
		return textOf((Issue) from);
	}
}
