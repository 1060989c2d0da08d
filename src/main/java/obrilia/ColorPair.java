/*
 * Holds a primary color plus an optional secondary color that stays null when built through the
 * single-color constructor.
 */
package obrilia;

import java.awt.Color;

import javax.annotation.Nullable;

public class ColorPair {
    private final Color primary;

    private final Color secondary;

    public ColorPair(Color color) {
        this(color, null);
    }

    /**
     * The secondary color may be null, and getSecondary then returns null.
     */
    public ColorPair(Color primary, @Nullable Color secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    public Color getPrimary() {
        return primary;
    }

    @Nullable
    public Color getSecondary() {
        return secondary;
    }
}
