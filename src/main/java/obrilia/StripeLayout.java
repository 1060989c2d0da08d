/*
 * Turns issues into ErrorStripes: each issue's line is scaled to a vertical offset, overlapping
 * ranges are merged, and each merged range becomes one stripe whose tooltip joins all its messages
 * and whose color shows its most severe issue.
 */
package obrilia;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class StripeLayout
{
	private final int totalHeight;
	private final int lineCount;
	private final int stripeWidth;
	private final int minHeight;

	public StripeLayout(int totalHeight, int lineCount, int stripeWidth, int minHeight) {
		this.totalHeight = totalHeight;
		this.lineCount = lineCount;
		this.stripeWidth = stripeWidth;
		this.minHeight = minHeight;
	}

	public List layoutStripes(List<Issue> des) {
		final List stripes = new ArrayList();
		final List sections = new ArrayList();

		// No room for a stripe, such as a panel with zero height, yields no stripes.
		if (totalHeight - minHeight <= 0) {
			return new ArrayList();
		}

		for (Issue d : des) {
			final int position = (totalHeight - minHeight) * d.getLine() / lineCount;
			final DataRange section = new DataRange(position, minHeight);
			section.payload = FileUtils.listOf
					(d);
			sections.add(section);
		}
		mergeOverlaps(sections);

		for (Object section1 : sections) {
			final DataRange section = (DataRange) section1;
			final List issues = (List) section.payload;
			// Clicking reports the first issue of the merged list.
			stripes.add(new ErrorStripe(
					(int) section.getStart(),
					stripeWidth,
					(int) section.getCount(),
					tooltipFor(issues),
					colorFor(issues),
					(Issue) issues.get(0)
			));
		}

		return stripes;
	}

	private Color colorFor(List des) {
		final Set severities = Sets.newHashSet
				(Lists.transform(des, new
						SeverityFunction(this)));
		// ERROR beats WARNING beats INFO, so a warning plus an info gives yellow; a list with none
		// of them throws.
		if (severities.contains(Severity.ERROR)) {
			return colorOf(Severity.ERROR);
		}
		if (severities.contains(Severity.WARNING)) {
			return colorOf(Severity.WARNING);
		}
		if (severities.contains(Severity.INFO)) {
			return colorOf(Severity.INFO);
		}
		throw new RuntimeException();
	}

	private String tooltipFor(List des) {
		final String s = StringUtil2.join(Lists.transform(des, new
						TooltipFunction(this)),
				"\n<br/><br/>\n");
		// The html prefix makes Swing render the br separators as HTML.
		return "<html>" + s + "</html>";
	}

	private void mergeOverlaps(List sections) {
		Collections.sort(sections);
		// Merges the first overlapping neighbour pair, re-sorts and restarts at index 0 through i
		// = -1, until a pass finds no overlap.
		for (int i = 0; i < sections.size() - 1; i++) {
			final DataRange a = (DataRange) sections.get(i);
			final DataRange b = (DataRange) sections.get(i + 1);
			if (a.overlaps(b)) {
				final DataRange merged = a.union(b);
				merged.payload = FileUtils.concat((List) a.payload, (List) b.payload);
				sections.remove(i);
				sections.remove(i);
				sections.add(merged);
				Collections.sort(sections);
				i = -1;
			}
		}
	}

	private Color colorOf(Severity e) {
		switch (e) {
			case INFO:
				return Color.GREEN;
			case WARNING:
				return Color.YELLOW;
			case ERROR:
				return Color.RED;
		}
		throw new RuntimeException();
	}

}
