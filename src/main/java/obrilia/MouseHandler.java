/*
 * Handles mouse input on a TextGridPanel. Pressing and dragging select a range of segments by
 * flagging each selectable Span and storing the endpoints in the panel's selectionStart and
 * selectionEnd; clicking runs a segment's action; moving shows a hand cursor over segments that
 * have one. The two endpoints are set together and cleared together.
 */
package obrilia;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseHandler
        extends MouseAdapter {
    /**
     * Whether the hand cursor is set now, so the cursor only changes when the hover state flips.
     */
    boolean hovering;
    final TextGridPanel panel;

    MouseHandler(TextGridPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // Requesting focus lets the panel's key bindings, such as Ctrl+F, fire after a click.
        panel.requestFocus();

        Position position = panel.cellAt(
                event.getPoint());
        boolean dirty = false;

        // The old range is unflagged before a new one starts, so no stale Span keeps its selected
        // state.
        if (panel.selectionStart != null) {
            assert panel.selectionEnd != null;
            setSegmentsSelected(
                    panel.selectionStart,
                    panel.selectionEnd,
                    false);
            dirty = true;
            panel.selectionStart = null;
            panel.selectionEnd = null;
        }

        // A press outside the text leaves no selection, so a later drag has nothing to extend.
        if (position != null) {
            // A press starts a one-cell selection whose start and end are the same segment.
            panel.selectionStart = position;
            panel.selectionEnd = position;
            setSegmentsSelected(
                    panel.selectionStart,
                    panel.selectionEnd,
                    true);
            dirty = true;
        }

        if (dirty) {
            panel.repaint();
        }
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        Position click = panel.cellAt(
                event.getPoint());
        if (click != null) {
            // Only the segment under the pointer counts; its action, if any, runs on the event
            // thread.
            TextLine line = (TextLine) panel.lines.get(click.line);

            Span segment = (Span) line.getSegments().get(click.column);

            if (segment.getAction() != null) {
                segment.getAction().run();
            }
        }
    }

    // change cursor
    @Override
    public void mouseMoved(MouseEvent event) {
        Position position = panel.cellAt(
                event.getPoint());

        boolean active = false;

        if (position != null) {
            TextLine line = (TextLine) panel.lines.get(position.line);
            Span segment = (Span) line.getSegments().get(position.column);

            if (segment.getAction() != null) {
                active = true;
            }
        }

        if (hovering != active) {
            panel.setCursor(Cursor.getPredefinedCursor(active ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
            hovering = active;
        }
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        Position position = panel.cellAt(
                event.getPoint());

        boolean update = false;

        // no selection to extend when the press was outside the text
        if (position != null && panel.selectionStart != null) {
            // Clearing the whole old range and flagging the new one covers a drag that shrinks the
            // selection or reverses past its start.
            setSegmentsSelected(
                    panel.selectionStart,
                    panel.selectionEnd,
                    false);
            panel.selectionEnd = position;
            setSegmentsSelected(
                    panel.selectionStart,
                    panel.selectionEnd,
                    true);
            update = true;
        }

        if (update) {
            panel.repaint();
        }
    }

    private void setSegmentsSelected(Position selectionStart, Position selectionEnd, boolean selected) {
        // Passing true limits the change to selectable segments.
        for (Object object : panel.getSegmentsInRange(selectionStart, selectionEnd, true)) {
            Span segment = (Span) object;
            segment.setSelected(selected);
        }
    }
}
