/*
 * A styled piece of listing text with an optional tooltip and click action, plus a mutable
 * selected flag. Colors come from the style, except that a selectable style shows a selected span
 * as white on light gray. The shorter constructors default tooltip and action to null and
 * clickable to false.
 */
package obrilia;

import java.awt.Color;

public class Span {
    private final String text;

    private final Style style;

    private final String tooltip;

    /**
     * Null unless given; clickable is stored separately, so a span may have an action yet not be
     * marked clickable.
     */
    private final Runnable action;

    private final boolean clickable;

    private boolean selected;

    public Span(String text, Style style) {
        this(text, style, null);
    }

    public Span(String text, Style style, String tooltip) {
        this(text, style, tooltip, null);
    }

    public Span(String text, Style style, String tooltip, Runnable action) {
        this(text, style, tooltip, action, false);
    }

    public Span(String text, Style style, String tooltip, Runnable action, boolean clickable) {
        this.text = text;
        this.style = style;
        this.tooltip = tooltip;
        this.action = action;
        this.clickable = clickable;
        this.selected = false;
    }

    public Color getBackground() {
        // Selection changes colors only when the style allows selection; otherwise the selected
        // flag is ignored.
        if (style.isSelectable() && selected) {
            return Color.LIGHT_GRAY;
        }
        return style.getBackground();
    }

    public Color getForeground() {
        if (style.isSelectable() && selected) {
            return Color.WHITE;
        }
        return style.getForeground();
    }

    public String getTooltip() {
        return tooltip;
    }

    @Override
    public String toString() {
        // Includes text, tooltip, style and selection state; action and clickable are left out.
        return "Span{" +
                "text='" + text + '\'' +
                ", tooltip='" + tooltip + '\'' +
                ", style=" + style +
                ", selected=" + selected +
                '}';
    }

    public Style getStyle() {
        return style;
    }

    public Runnable getAction() {
        return action;
    }

    public boolean isClickable() {
        return clickable;
    }

    public String getText() {
        return text;
    }

    /**
     * The only mutable state, read by getBackground and getForeground.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
