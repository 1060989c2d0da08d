/*
 * Guava Function mapping an Issue to its severity, used through Lists.transform when StripeLayout
 * picks a stripe color; non-Issue input fails the cast.
 */
package obrilia;

import com.google.common.base.Function;

import javax.annotation.Nullable;

class SeverityFunction implements Function
{
	final StripeLayout layout;

	SeverityFunction(StripeLayout layout)
	{
		this.layout = layout;
	}

	public Severity severityOf(@Nullable Issue issue)
	{
		assert issue != null;
		return issue.getSeverity();
	}

	public Object apply(Object from)
	{
		return severityOf((Issue) from);
	}
}
