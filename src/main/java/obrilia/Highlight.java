/*
 * Immutable style for one line: either a character run given by start offset and length, or the
 * whole line. The one-argument constructor makes the full-line form, whose start of -1 and length
 * 0 go unread because the panel checks isFullLine first.
 */
package obrilia;

public class Highlight {
    private final ColorPair style;
    private final int start;
    private final int length;
    private final boolean fullLine;

    public Highlight(ColorPair style) {
        this(style, -1, 0, true);
    }

    public Highlight(ColorPair style, int start, int length) {
        this(style, start, length, false);
    }

    public Highlight(ColorPair style, int start, int length, boolean fullLine) {
        this.style = style;
        this.start = start;
        this.length = length;
        this.fullLine = fullLine;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public ColorPair getStyle() {
        return style;
    }

    public boolean isFullLine() {
        return fullLine;
    }
}
