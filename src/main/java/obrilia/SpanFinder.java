/*
 * Finds, in one listing row, the character range from the first raw-byte span to the row's end, or
 * null when the row has none.
 */
package obrilia;

import java.util.List;

class SpanFinder implements NodeMapper {
    @Override
    public Range mapNode(TextLine node) {
        int offset = 0;
        int start = -1;
        for (Span s : (List<Span>) node.getSegments()) {
            // Only the first raw-byte span fixes the start; later spans just extend the length.
            if (s.getStyle() == PaintStyles.blackStyle2 && start == -1)
                start = offset;
            offset += s.getText().length();
        }
        if (start != -1)
            return new Range(start, offset - start);
        else
            return null;
    }
}
