/*
 * Static helpers that turn a list of TextLine objects into a SpanSequence. create keeps each
 * line's text object as one segment, while createWithMatcher keeps only the part of the line that
 * the matcher maps to, as a cursor at that start offset.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public class SpanFactory {
    private SpanFactory() {
    }

    public static SpanSequence create(List lines) {
        List segments = new ArrayList();
        for (TextLine line : (List<TextLine>) lines) {
            segments.add(line.getText());
        }
        return new SpanSequence(segments);
    }

    public static SpanSequence createWithMatcher(List lines, NodeMapper matcher) {
        List segments = new ArrayList();
        for (TextLine line : (List<TextLine>) lines) {
            Range range = matcher.mapNode(line);
            TextCursor segment;
            if (range != null) {
                // Example: a range with start 3 and length 4 on the text abcdefghij gives defg at
                // offset 3.
                String text = line.getText().getText().substring(range.start, range.start + range.length);
                segment = new TextCursor(text, range.start);
            } else {
                // An unmatched line still adds an empty segment, so segment indexes stay aligned
                // with line indexes.
                segment = new TextCursor("", 0);
            }
            segments.add(segment);
        }
        return new SpanSequence(segments);
    }
}
