/*
 * Shows an IssueModel's issues as stripes, rebuilding them whenever the model posts
 * IssuesChangedEvent on the shared bus or the panel is resized.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.List;

import javax.swing.JPanel;

public class ErrorStripePanel extends JPanel
{
	private final IssueModel model;
	final EventBus bus;

	private final int stripeWidth;
	private final int stripeHeight;

	private static final int STRIPE_GAP = 4;

	public ErrorStripePanel(IssueModel model, EventBus bus, int stripeWidth, int stripeHeight)
	{
		this.model = model;
		this.bus = bus;
		this.stripeWidth = stripeWidth;
		this.stripeHeight = stripeHeight;

		bus.register(this);
		setLayout(new AbsoluteLayout());
		addComponentListener(new ResizeListener(this));
	}

	@Subscribe
	public void onIssuesChanged(@SuppressWarnings({"UnusedParameters"}) IssuesChangedEvent e) {
		rebuildStripes();
	}

	final void rebuildStripes() {
		// stripeHeight is passed as the line count and STRIPE_GAP as the minimum height, so an
		// unmerged stripe is 4 pixels tall.
		final StripeLayout stripeLayout = new StripeLayout(getHeight(), stripeHeight, stripeWidth, STRIPE_GAP);
		final List<ErrorStripe> stripes = stripeLayout.layoutStripes(model.getIssues());
		removeAll();
		for (ErrorStripe stripe : stripes) {
			stripe.addMouseListener(new StripeClickListener(this, stripe));
			add(stripe, new CellConstraints(0, stripe.getPositionX(), stripeWidth, STRIPE_GAP));
		}
		// Needed after removeAll and add so that Swing lays out and redraws the new children.
		revalidate();
		repaint();
	}
}
