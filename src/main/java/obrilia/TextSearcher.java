/*
 * Finds every occurrence of a query across a list of span sequences, optionally ignoring case, and
 * returns them as sorted, distinct TextOccurrence slices. Each sequence's joined text is searched
 * on its own, so a match never spans two sequences.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class TextSearcher {
    private final List spans;

    public TextSearcher(List spans) {
        this.spans = spans;
    }

    public List search(String query, boolean caseSensitive) {
        List ranges = new ArrayList();
        // An empty query returns an empty list.
        if (!query.isEmpty()) {
            String needle = normalizeCase(caseSensitive, query);
            for (SpanSequence span : (List<SpanSequence>) spans) {
                String haystack = normalizeCase(caseSensitive, span.getText());
                int offset = 0;
                while (true) {
                    int index = haystack.indexOf(needle, offset);
                    if (index == -1) {
                        break;
                    }
                    ranges.add(span.sliceRange(index, needle.length()));
                    // Resuming after the match keeps matches from overlapping: searching aa in aaa
                    // finds only the first.
                    offset = index + needle.length();
                }
            }
        }
        // The TreeSet sorts the occurrences by their natural ordering and drops duplicates.
        return new ArrayList(new TreeSet(ranges));
    }

    private String normalizeCase(boolean caseSensitive, String text) {
        // toLowerCase uses the default locale.
        return caseSensitive ? text : text.toLowerCase();
    }
}
