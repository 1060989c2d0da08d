/*
 * Fits a list of styled text spans to exactly the given column width, cutting the list and
 * appending a marker when the text is too long, then padding with spaces.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public class TextWidthFitter {
	private TextWidthFitter() {
	}

	public static void truncateAndPad(List items, int width) {
		int cnt = 0;
		for (Span qt1 : (List<Span>) items) {
			cnt += qt1.getText().length();
		}

		if (cnt > width) {
			// Should cut the list short here.
			List list1 = new ArrayList();
			int currentStart = width;
			for (Span qt1 : (List<Span>) items) {
				int len = qt1.getText().length();
				// E.g. width 10 with spans of 6 and 6: the first fits, leaving 4; the second
				// becomes its first character plus the one-character marker, totalling 8, and 2
				// spaces pad it.
				if (len < currentStart) {
					list1.add(qt1);
					currentStart -= len;
				} else {
					// The cut text is kept only when at least 3 columns remain; otherwise only the
					// marker is added.
					if (len >= 3 && currentStart >= 3) {
						SpanBuilder qu1 = new SpanBuilder(qt1);
						qu1.withText(qt1.getText().substring(0, currentStart - 3));
						list1.add(qu1.build());
					}
					list1.add(new Span(".", PaintStyles.redBlueStyle));
					break;
				}
			}

			items.clear();
			items.addAll(list1);

			cnt = 0;
			for (Span qt1 : (List<Span>) items) {
				cnt += qt1.getText().length();
			}
		}

		// Still too long only when the marker alone overflows, e.g. width 0.
		if (cnt > width) {
			String text = "";
			for (Span qt1 : (List<Span>) items) {
				text += qt1.getText();
			}
			throw new IllegalArgumentException(String.format("char=%d start=%d text='%s' %s\n", cnt, width, text, items)) ;
		}

		int sz = width - cnt;
		assert sz >= 0;
		if (sz > 0) {
			items.add(new Span(StringUtil2.repeat(" ", sz), PaintStyles.plainStyle));
		}
	}
}
