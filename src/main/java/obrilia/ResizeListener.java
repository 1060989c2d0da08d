/*
 * Rebuilds the stripes on every resize, since stripe positions are computed from the panel's
 * current height.
 */
package obrilia;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter
{
	final ErrorStripePanel panel;

	ResizeListener(ErrorStripePanel panel) {
		this.panel = panel;
	}

	@Override
	public void componentResized(ComponentEvent e) {
		panel.rebuildStripes();
	}
}
