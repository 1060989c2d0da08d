/*
 * On a click, posts an IssueEvent carrying the stripe's representative issue on the panel's bus,
 * for whatever subscribers are registered there.
 */
package obrilia;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class StripeClickListener extends MouseAdapter
{
	final ErrorStripe stripe;
	final ErrorStripePanel panel;

	StripeClickListener(ErrorStripePanel panel,ErrorStripe stripe)
	{
		this.panel = panel;
		this.stripe = stripe;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		panel.bus.post(new IssueEvent(stripe.getIssue()));
	}
}
