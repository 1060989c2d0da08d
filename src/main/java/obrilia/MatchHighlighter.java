/*
 * Turns the current line, search matches and marked lines into a map from line index to Highlight
 * lists for TextGridPanel. Each setter stores its input and rebuilds the whole map, which the
 * panel copies and repaints, so the panel reflects the latest values of all three.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatchHighlighter {
    private final TextGridPanel textPanel;
    /**
     * Line index that gets a full-line coral highlight; -1 means none.
     */
    private int currentLine = -1;
    private List matches = new ArrayList();
    /**
     * Line numbers counted from 1, unlike the 0-based keys of the map.
     */
    private Set markedLines = new HashSet();

    public MatchHighlighter(TextGridPanel textPanel) {
        this.textPanel = textPanel;
    }

    public void setCurrentLine(int line) {
        this.currentLine = line;
        refresh();
    }

    private void refresh() {
        Map highlights = buildHighlights();
        textPanel.setHighlights(highlights);
    }

    private Map buildHighlights() {
        HashMap highlights = new HashMap();

        // current line
        if (currentLine != -1) {
            // Entries are added as current line, then matches, then marked lines, and the panel
            // blends them in list order, so later ones set the background where they overlap.
            addHighlight(highlights, currentLine, new Highlight(PaintStyles.coralBadge));
        }

        // matching regions
        for (Object match1 : matches) {
            TextOccurrence match = (TextOccurrence) match1;
            // The occurrence the find bar marked as current shows in white, the others in yellow.
            ColorPair style = match.getMarked() ? PaintStyles.whiteBadge : PaintStyles.yellowBadge;

            for (Object match2 : match.getTextRegions()) {
                TextRegion region = (TextRegion) match2;
                addHighlight(highlights,
                             region.getLine(),
                             new Highlight(style, region.getStartPos(), region.getSize()));
            }
        }

        // marked lines, 1-based
        for (Object markedLine : markedLines) {
            addHighlight(highlights, (Integer) markedLine - 1, new Highlight(PaintStyles.greenBadge));
        }

        return highlights;
    }

    private void addHighlight(Map highlights, int line, Highlight highlight) {
        if (!highlights.containsKey(line)) {
            highlights.put(line, new ArrayList());
        }
        ((List) highlights.get(line)).add(highlight);
    }

    public void setMatches(List matches) {
        this.matches = matches;
        refresh();
    }

    public void setMarkedLines(Set markedLines) {
        this.markedLines = markedLines;
        refresh();
    }
}
