/*
 * Joins a list of text segments into one string and maps ranges of that string back to per-segment
 * regions. The constructor records each segment's start offset in the joined text. sliceRange
 * walks a range segment by segment using findSegment, so a match that crosses segment boundaries
 * becomes several regions. TextSearcher uses this to turn string matches into occurrences.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SpanSequence {
    private static final Logger LOG = Logger.forClass(SpanSequence.class);

    private final List segments;

    private final String text;

    private final List offsets;

    private static final boolean debug = false;

    public SpanSequence(List segments) {
        this.segments = segments;
        this.offsets = new ArrayList();
        StringBuilder builder = new StringBuilder();
        for (TextCursor segment : (List<TextCursor>) this.segments) {
            // offsets is ascending with one entry per segment, and empty segments repeat the
            // previous offset; for example, segments ab, an empty one, and cd give offsets 0, 2, 2
            // and the text abcd.
            offsets.add(builder.length());
            builder.append(segment.getText());
        }
        this.text = builder.toString();
    }

    public String getText() {
        return text;
    }

    public TextOccurrence sliceRange(int offset, int length) {
        List regions = new ArrayList();
        while (length > 0) {
            int index = findSegment(offset);
            TextCursor segment = (TextCursor) segments.get(index);
            // startOffset is relative to the segment; adding the segment's own offset maps it back
            // to a position in the source line.
            int startOffset = offset - (int) offsets.get(index);
            int sliceLength = Math.min(length, segment.getText().length() - startOffset);
            // A zero-length slice would never shrink length and the loop would not end, so it
            // throws instead.
            if (sliceLength <= 0) {
                throw new RuntimeException();
            }
            regions.add(new TextRegion(index, startOffset + segment.getOffset(), sliceLength));
            length -= sliceLength;
            offset += sliceLength;
        }
        return new TextOccurrence(regions);
    }

    private int findSegment(int offset) {
        // Offsets outside the joined text throw, and so does any offset when the text is empty.
        if (offset < 0 || offset >= text.length()) {
            throw new RuntimeException();
        }
        int index = Collections.binarySearch(offsets, offset);
        if (index < 0) {
            // On a miss binarySearch returns minus the insertion point minus one; this converts it
            // to the last segment starting before offset. With offsets 0, 2, 2 and offset 1 the
            // result is -2, giving index 0.
            index = -index - 1 - 1;
        }
        if ((int) offsets.get(index) > offset) {
            throw new RuntimeException();
        }
        if (index < offsets.size() - 1 && offset > (int) offsets.get(index + 1)) {
            throw new RuntimeException();
        }
        // skip empty segments so the offset lands on one that has text
        while (((TextCursor) segments.get(index)).getText().isEmpty() && index < segments.size() - 1) {
            index++;
        }
        return index;
    }
}
