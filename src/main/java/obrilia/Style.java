/*
 * Holds fixed display attributes: foreground and background java.awt colours, a bold flag and a
 * selectable flag. Each is set once in the constructor and read through getters, and toString
 * lists all four.
 */
package obrilia;

import java.awt.Color;

public class Style {
    private final Color foreground;

    private final Color background;

    private final boolean bold;

    private final boolean selectable;

    /**
     * The colours are stored as given, and null is not rejected here.
     */
    public Style(Color foreground, Color background, boolean bold, boolean selectable) {
        this.foreground = foreground;
        this.background = background;
        this.bold = bold;
        this.selectable = selectable;
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getBackground() {
        return background;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public String toString() {
        return "Style{" +
                "foreground=" + foreground +
                ", background=" + background +
                ", bold=" + bold +
                ", selectable=" + selectable +
                '}';
    }
}
