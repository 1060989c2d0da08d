/*
 * Paints lines of styled text segments on a fixed monospaced grid and maps mouse points back to
 * segments. The panel sizes itself to the longest line times the character width and the line
 * count times the line height. Highlights arrive as a map from 0-based line index to Highlight
 * lists; painting expands a highlighted line into one Span per character with blended styles, then
 * paints segment backgrounds, full-row fills and text in that order. MouseHandler owns the
 * selection and reads lines and the selection fields directly.
 */
package obrilia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;

public class TextGridPanel extends JPanel {
    private static final Logger LOG = Logger.forClass(TextGridPanel.class);
    private static final int FONT_SIZE = 11;
    /**
     * Loaded once when the class initialises; the bold and plain fonts below are derived from it
     * at FONT_SIZE points.
     */
    private static final Font BASE_FONT = loadFont();
    private static final Font PLAIN_FONT = BASE_FONT.deriveFont(
            Font.PLAIN,
            FONT_SIZE);
    private static final Font BOLD_FONT = BASE_FONT.deriveFont(
            Font.BOLD,
            FONT_SIZE);
    /**
     * Both come from the plain font's metrics and fix the grid: row i starts at y = i * lineHeight
     * and character column c at x = c * charWidth.
     */
    public final int lineHeight;
    public final int charWidth;
    /**
     * Package-visible so MouseHandler can index it; replaced by a copy of the constructor's list,
     * or given one placeholder line when that list is empty.
     */
    List lines = new ArrayList();
    private int columnCount;

    private final FontMetrics metrics;
    /**
     * Selection endpoints written by MouseHandler; both null or both set, and the start may lie
     * after the end.
     */
    Position selectionStart;
    Position selectionEnd;
    private final Map highlights = new HashMap();

    private static Font loadFont() {
        // Any failure to read the font file, a missing file included, falls back to the logical
        // monospaced font; its size does not matter since both derived fonts set their own.
        File file = new File(AppPaths.current.home, "DroidSansMonoDotted.ttf");

        try {
            return Font.createFont(Font.TRUETYPE_FONT, file);
        } catch (Exception e) {
            LOG.info("Failed to open font file " + file + " will use default font", e);
            return new Font(Font.MONOSPACED, Font.PLAIN, FONT_SIZE);
        }
    }

    public TextGridPanel(List lines) {
        ToolTipManager.sharedInstance().registerComponent(this);

        setBackground(Color.WHITE);

        metrics = getFontMetrics(PLAIN_FONT);
        lineHeight = metrics.getHeight();
        // Width is measured on 'i' and checked against 'm', because cellAt and all painting assume
        // every character is equally wide.
        charWidth = metrics.charWidth('i');
        // must be monospaced!
        assert charWidth == metrics.charWidth('m');

        MouseHandler mouse = new MouseHandler(this);
        addMouseMotionListener(mouse);
        addMouseListener(mouse);

        // placeholder line when there is no input
        if (lines.isEmpty()) {
            this.lines.add(new TextLine(
                    new Span("0123456789 no-input-lines", new Style(Color.BLACK, null, false, false))));
        } else {
            this.lines = new ArrayList(lines);
            updateSize();
            repaint();
        }
    }

    List getSegmentsInRange(Position startPos, Position endPos, boolean selectableOnly) {
        List result = new ArrayList();
        boolean reverse = startPos.line > endPos.line || (startPos.line == endPos.line && startPos.column > endPos.column);

        if (reverse) {
            Position save = startPos;
            startPos = endPos;
            endPos = save;
        }

        for (int i = startPos.line; i <= endPos.line; i++) {
            TextLine line = (TextLine) lines.get(i);
            int startIdx = 0;
            if (i == startPos.line) {
                startIdx = startPos.column;
            }
            int endIdx = line.getSegments().size() - 1;
            if (i == endPos.line) {
                endIdx = endPos.column;
            }
            for (int p = startIdx; p <= endIdx; p++) {
                Span span = (Span) line.getSegments().get(p);
                if (!selectableOnly || span.getStyle().isSelectable()) {
                    result.add(span);
                }
            }
        }

        return result;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        Position position = cellAt(
                event.getPoint());

        if (position == null) {
            return null;
        } else {
            TextLine line = (TextLine) lines.get(position.line);
            Span span = (Span) line.getSegments().get(position.column);

            return span.getTooltip();
        }
    }

    Position cellAt(Point point) {
        int line = point.y / lineHeight;
        if (line < 0 || line > lines.size() - 1) {
            return null;
        }

        int column = point.x / charWidth;
        TextLine textLine = (TextLine) lines.get(line);
        for (int i = 0; i < textLine.getSegments().size(); i++) {
            Span span = (Span) textLine.getSegments().get(i);
            if (column >= 0 && column < span.getText().length()) {
                return new Position(line, i);
            } else {
                column -= span.getText().length();
            }
        }

        return null;

    }

    /**
     * Size, preferred, minimum and maximum are all set to the same value, so a layout or scroll
     * pane keeps exactly the text's extent.
     */
    private void updateSize() {
        computeColumns();
        int width = columnCount * charWidth;
        int height = lines.size() * lineHeight;
        setSize(
                width,
                height);
        setPreferredSize(
                new Dimension(width, height));
        setMinimumSize(
                new Dimension(width, height));
        setMaximumSize(
                new Dimension(width, height));
    }

    private void computeColumns() {
        columnCount = 0;

        for (Object line : lines) {
            TextLine l = (TextLine) line;
            columnCount = Math.max(columnCount, l.getLength());
        }
    }

    @Override
    public void paint(Graphics graphics) {
        super.paint(graphics);
        ((Graphics2D) graphics).setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        Rectangle rectangle = graphics.getClipBounds();
        int startLine = (int) (rectangle.getMinY() / lineHeight - 2);
        int endLine = (int) (rectangle.getMaxY() / lineHeight + 2);
        paintLines(
                graphics,
                startLine,
                endLine);
    }

    private void paintLines(Graphics graphics, int startLine, int endLine) {
        if (startLine < 0) {
            startLine = 0;
        }
        if (endLine >= lines.size() - 1) {
            endLine = lines.size() - 1;
        }
        int width = getWidth();

        // paint the text
        for (int i = startLine; i <= endLine; i++) {
            TextLine line = (TextLine) lines.get(i);
            int y = i * lineHeight;
            List segments = applyHighlights(i, line);
            // Segment backgrounds go first, full-row fills then cover them across the whole width,
            // and text is drawn last so it stays on top.
            paintBackgrounds(graphics, y, segments);
            paintRowBackground(graphics, width, i, y);
            paintText(graphics, y, segments);
        }

    }

    /**
     * For a line with highlights, spreads each segment's style over its characters, blends every
     * highlight in list order and returns one new single-character Span per character; other lines
     * keep their segments. With text abc and a highlight at start 1, length 2, only b and c are
     * blended.
     */
    private List applyHighlights(int lineIdx, TextLine line) {
        List segments = line.getSegments();
        if (highlights.containsKey(lineIdx)) {
            List rowHighlights = (List) highlights.get(lineIdx);
            Style[] styles = new Style[line.getLength()];

            // first we transform the segments into charwise style settings
            int charIdx = 0;
            for (Object segment1 : segments) {
                Span span = (Span) segment1;
                for (int i = 0; i < span.getText().length(); i++) {
                    styles[charIdx] = span.getStyle();
                    charIdx++;
                }
            }

            // then apply the highlight
            for (Object rowHighlight : rowHighlights) {
                Highlight highlight = (Highlight) rowHighlight;

                if (highlight.isFullLine()) {
                    for (int i = 0; i < line.getLength(); i++) {
                        // Full-line highlights blend into every character whatever their start and
                        // length.
                        styles[i] = blendStyle(styles[i], highlight.getStyle());
                    }
                } else {
                    charIdx = highlight.getStart();
                    for (int i = 0; i < highlight.getLength(); i++) {
                        styles[charIdx] = blendStyle(styles[charIdx], highlight.getStyle());
                        charIdx++;
                    }
                }
            }

            // transform back to segments for printing
            List newSegments = new ArrayList();
            for (int i = 0; i < line.getLength(); i++) {
                String c = line.getText().getString().substring(i, i + 1);
                newSegments.add(new Span(c, styles[i]));
            }
            segments = newSegments;
        }
        return segments;
    }

    /**
     * Takes the background from the pair's primary colour and the foreground from its secondary,
     * keeping the original foreground when secondary is null; bold and selectable carry over.
     */
    private Style blendStyle(Style style, ColorPair pair) {
        final Color background = pair.getPrimary();
        final Color foreground;
        if (pair.getSecondary() == null) {
            foreground = style.getForeground();
        } else {
            foreground = pair.getSecondary();
        }
        return new Style(foreground, background, style.isBold(), style.isSelectable());
    }

    private void paintText(Graphics graphics, int y, List segments) {
        // then paint over the text
        int x = 0;
        // x counts characters, so each segment starts at x * charWidth pixels.
        for (Object segment : segments) {
            Span span = (Span) segment;
            Style style = span.getStyle();
            int left = x * charWidth;
            int length = span.getText().length();
            // Segments with an action are underlined in blue and those with only a tooltip in
            // black, along the text baseline.
            if (span.getAction() != null || span.getTooltip() != null) {
                graphics.setColor(span.getAction() != null ? Color.BLUE : Color.BLACK);
                graphics.drawLine(left, y + metrics.getAscent(), (x + length) * charWidth, y + metrics.getAscent());
            }
            graphics.setColor(span.getForeground());
            if (style.isBold()) {
                graphics.setFont(BOLD_FONT);
            } else {
                graphics.setFont(PLAIN_FONT);
            }
            graphics.drawString(
                    span.getText(),
                    left,
                    y + metrics.getAscent());

            if (style.isBold()) {
                graphics.setFont(PLAIN_FONT);
            }

            x += length;
        }
    }

    private void paintRowBackground(Graphics graphics, int width, int lineIdx, int y) {
        if (highlights.containsKey(lineIdx)) {
            List rowHighlights = (List) highlights.get(lineIdx);

            for (Object rowHighlight : rowHighlights) {
                Highlight highlight = (Highlight) rowHighlight;
                graphics.setColor(highlight.getStyle().getPrimary());
                if (highlight.isFullLine()) {
                    graphics.fillRect(0, y, width, lineHeight);
                }
            }

        }
    }

    // fill the background of segments that have one
    private void paintBackgrounds(Graphics graphics, int y, List segments) {
        int x = 0;
        for (Object segment : segments) {
            Span span = (Span) segment;
            int length = span.getText().length();

            if (span.getBackground() != null) {
                graphics.setColor(span.getBackground());
                graphics.fillRect(x * charWidth, y, length * charWidth, lineHeight);
            }

            x += length;
        }
    }

    /**
     * Returns the first and last selectable segments of the selection in document order, or null
     * when nothing is selected or the range holds no selectable segment.
     */
    public Span[] getSelectionBounds() {
        assert (selectionStart != null) == (selectionEnd != null);
        if (selectionStart == null) {
            return null;
        } else {
            List segments = getSegmentsInRange(selectionStart, selectionEnd, true);
            if (segments.isEmpty()) {
                return null;
            } else {
                return new Span[]{(Span) segments.get(0), (Span) segments.get(segments.size() - 1)};
            }
        }
    }

    public List getLines() {
        return lines;
    }

    /**
     * Copies the entries into the panel's own map, so later changes to the caller's map are not
     * seen, though the lists inside are shared; then repaints.
     */
    public void setHighlights(Map highlights) {
        this.highlights.clear();
        this.highlights.putAll(highlights);
        repaint();
    }

}
