/*
 * Adds an incremental search bar above a TextGridPanel. createContent must run first: it builds
 * the bar, layers it over the given content and wires its keys and listeners, after which Ctrl+F
 * on the panel opens it. Each edit to the field reruns search over all markers and resets to the
 * first match. moveToMatch then marks the chosen occurrence, scrolls to it, passes the list to the
 * shared MatchHighlighter and updates the count label. Escape or focus loss closes the bar.
 */
package obrilia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.FocusManager;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class FindBarController {
    private JLayeredPane layeredPane;
    private final TextGridPanel textPanel;
    private final MatchHighlighter highlighter;
    private JTextField findField;
    private JPanel findBar;
    private Component previousFocus;
    private Component contentComponent;
    private JLabel countLabel;
    /**
     * Result of the latest search, holding TextOccurrence items; it stays null until search first
     * runs.
     */
    private List matches;
    private int currentIndex;
    private JScrollPane scrollPane;
    /**
     * Search sources given to every TextSearcher; the constructor adds one built from the panel's
     * lines and addMarker appends more.
     */
    private final List markers = new ArrayList();

    public FindBarController(TextGridPanel textPanel) {
        this.textPanel = textPanel;
        this.highlighter = new MatchHighlighter(this.textPanel);
        this.markers.add(SpanFactory.create(textPanel.getLines()));

        // Ctrl+F goes into the panel's default input map, so it fires only while the panel holds
        // keyboard focus.
        textPanel.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_MASK), "startFind");
        textPanel.getActionMap().put("startFind", new OpenFindAction(this));
    }

    /**
     * Puts the bar across the top at its preferred height, and the content below it when the bar
     * shows or at the origin when hidden; validate and repaint apply this at once.
     */
    final void layout() {
        Dimension dim = findBar.getPreferredSize();

        findBar.setBounds(0, 0, layeredPane.getWidth(), dim.height);
        if (findBar.isVisible()) {
            contentComponent.setBounds(0, dim.height, layeredPane.getWidth(), layeredPane.getHeight());
        } else {
            contentComponent.setBounds(0, 0, layeredPane.getWidth(), layeredPane.getHeight());
        }
        layeredPane.invalidate();
        layeredPane.validate();
        layeredPane.repaint();
    }

    private JPanel buildFindBar() {
        findBar = new JPanel(new BorderLayout());
        findBar.setBorder(BorderFactory.createEtchedBorder());

        findField = new JTextField("", 30);
        countLabel = new JLabel();
        countLabel.setFont(countLabel.getFont().deriveFont(Font.PLAIN));

        findBar.add(findField, BorderLayout.WEST);
        findBar.add(countLabel, BorderLayout.EAST);

        findBar.setVisible(false);

        findField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "find-up");
        findField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "find-down");
        findField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel-find");

        findField.getActionMap().put("cancel-find", new CloseFindAction(this));
        findField.getActionMap().put("find-up", new PreviousMatchAction(this));
        findField.getActionMap().put("find-down", new NextMatchAction(this));

        findField.addFocusListener(new CloseOnFocusLostListener(this));

        findField.getDocument().addDocumentListener(new FindTextListener(this));

        return findBar;
    }

    final void findNext() {
        moveToMatch(1);
    }

    final void findPrevious() {
        moveToMatch(-1);
    }

    private void moveToMatch(int direction) {
        if (!matches.isEmpty()) {
            // Adding the size before the modulo keeps the index non-negative, so stepping back
            // from the first match wraps to the last: with 3 matches at index 0, direction -1
            // gives (0 - 1 + 3) % 3 = 2.
            int indexToUse = (currentIndex + direction + matches.size()) % matches.size();

            currentIndex = indexToUse;

            int lineNumber = ((TextRegion) ((TextOccurrence) matches.get(currentIndex)).getTextRegions().get(0))
                    .getLine();
            scrollToLine(lineNumber);
        }
        // Runs even with no matches, so old highlights and the count are replaced.
        refreshHighlights();
        updateCountLabel();
    }

    private void refreshHighlights() {
        int total = matches.size();
        for (int idx = 0; idx < total; idx++) {
            ((TextOccurrence) matches.get(idx)).setMarked(idx == currentIndex);
        }
        highlighter.setMatches(matches);
    }

    final void search() {
        TextSearcher searcher = new TextSearcher(markers);
        matches = searcher.search(findField.getText(), false);
        currentIndex = 0;
        // Direction 0 keeps index 0 but still scrolls to the first match and refreshes highlights
        // and label.
        moveToMatch(0);
    }

    private void updateCountLabel() {
        String label;

        if (matches.isEmpty()) {
            label = "no matches";
        } else if (matches.size() == 1) {
            label = "1 match";
        } else {
            // Locale.ENGLISH fixes the grouping separator, so index 2 of 1500 matches shows as
            // match 3/1,500.
            label = String.format(
                    Locale.ENGLISH,
                    "match %,d/%,d",
                    currentIndex + 1,
                    matches.size());
        }

        countLabel.setText(label);
    }

    /**
     * Clears only the match highlights; current-line and marked-line highlights stay.
     * previousFocus is cleared after use, so a repeated call only re-hides the bar.
     */
    final void closeFindBar() {
        highlighter.setMatches(new ArrayList());
        findBar.setVisible(false);
        layout();
        if (previousFocus != null) {
            previousFocus.requestFocus();
            previousFocus = null;
        }
    }

    final void openFindBar() {
        // The focus owner is recorded before the field takes focus, so closing can hand focus back
        // to it.
        previousFocus = FocusManager.getCurrentManager().getFocusOwner();
        findBar.setVisible(true);
        layout();
        findField.requestFocus();
        search();
    }

    public MatchHighlighter getHighlighter() {
        return highlighter;
    }

    public int getLineHeight() {
        return textPanel.lineHeight;
    }

    public Component getComponent() {
        return textPanel;
    }

    public Span[] getSelections() {
        return textPanel.getSelectionBounds();
    }

    /**
     * Must run once, before the bar is opened; the returned layered pane takes the place of the
     * component, and the scroll pane is kept for scrollToLine.
     */
    public Component createContent(Component component, JScrollPane scrollPane) {
        this.scrollPane = scrollPane;
        assert layeredPane == null;
        layeredPane = new JLayeredPane();
        contentComponent = component;
        layeredPane.add(contentComponent, JLayeredPane.DEFAULT_LAYER);
        layeredPane.add(buildFindBar(), JLayeredPane.PALETTE_LAYER);
        layeredPane.addComponentListener(new ResizeListener2(this));

        return layeredPane;
    }

    public void goToLine(int line) {
        this.highlighter.setCurrentLine(line);
        scrollToLine(line);
    }

    private void scrollToLine(int line) {
        Rectangle viewportRect = scrollPane.getViewport().getViewRect();
        int minLine = viewportRect.y / getLineHeight() + 1;
        int maxLine = viewportRect.height / getLineHeight() - 2;
        // keep some margins for context
        if (line < minLine || line > (minLine + maxLine)) {
            int alignTo = (line - 5) < 0 ? 0 : (line - 5);
            scrollPane.getViewport().setViewPosition(new Point(0, alignTo * getLineHeight()));
        }
    }

    public void addMarker(NodeMapper reference) {
        this.markers.add(SpanFactory.createWithMatcher(textPanel.getLines(), reference));
    }
}
