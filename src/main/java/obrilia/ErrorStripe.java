/*
 * A fixed-size, clickable colored panel standing for one or more issues; StripeLayout creates it,
 * and ErrorStripePanel places it by getPositionX and attaches the click handling. The constructor
 * applies the hand cursor, gray border, background color and tooltip right away.
 */
package obrilia;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class ErrorStripe extends JPanel
{
	private final int positionX;
	private final int width;
	private final int height;
	private final String tooltip;
	private final Color color;
	private final Issue issue;

	public ErrorStripe(int positionX, int width, int height, String tooltip, Color color, Issue issue) {
		this.positionX = positionX;
		this.width = width;
		this.height = height;
		this.tooltip = tooltip;
		this.color = color;
		this.issue = issue;

		// Assertions run only when enabled; equals and hashCode dereference tooltip and color
		// without checks, so both must be non-null.
		assert tooltip != null;
		assert color != null;

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setBorder(LineBorder.createGrayLineBorder());
		setBackground(color);
		setToolTipText(tooltip);

		// Two pixels narrower than stripeWidth, so 10 gives 8; equal minimum and maximum pin the
		// size for layouts that honor them.
		final Dimension size = new Dimension(width - 2, height);
		setSize(size);
		setMaximumSize(size);
		setMinimumSize(size);
	}

	public int getPositionX() {
		return positionX;
	}

	public Issue getIssue() {
		return issue;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final ErrorStripe that = (ErrorStripe) o;

		if (height != that.height) return false;
		if (positionX != that.positionX) return false;
		if (width != that.width) return false;
		if (!color.equals(that.color)) return false;
		// Issue has no equals override, so issues are compared by identity; a null issue equals
		// only another null.
		if (issue != null ? !issue.equals(that.issue) : that.issue != null) return false;
		if (!tooltip.equals(that.tooltip)) return false;

		return true;
	}

	public int hashCode() {
		int result;
		result = positionX;
		result = 31 * result + width;
		result = 31 * result + height;
		result = 31 * result + tooltip.hashCode();
		result = 31 * result + color.hashCode();
		result = 31 * result + (issue != null ? issue.hashCode() : 0);
		return result;
	}

	public String toString() {
		return "ErrorStripe{" +
				"positionX=" + positionX +
				", width=" + width +
				", height=" + height +
				", tooltip='" + tooltip + '\'' +
				", color=" + color +
				", issue=" + issue +
				'}';
	}
}
