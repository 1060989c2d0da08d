package obrilia;

import java.awt.Dimension;
import java.awt.Point;
import java.io.Serializable;

/**
 * Layout information for a single component, used by {@link obrilia.AbsoluteLayout}.
 */
public class CellConstraints implements Serializable {

    /**
     * X position, with respect to the origin of the container;
     * the x-position of the component's <b>left</b> edge.
     */
    public int x;

    /**
     * Y position, with respect to the origin of the container;
     * the y-position of the component's <b>top</b> edge.
     */
    public int y;

    /**
     * Width of the cell.
     * <code>-1</code> (the default) means the component's preferred width.
     */
    public int width = -1;

    /**
     * Height of the cell.
     * <code>-1</code> (the default) means the component's preferred height.
     */
    public int height = -1;

    /**
     * This allows you to set the x and y constraints
     * with a {@link Point}.
     */
    public CellConstraints(Point position) {
        // The point must not be null.
        this(position.x, position.y);
    }

    /**
     * Construct a new cell constraint object.
     * Associate it with a component by passing it to
     * {@link java.awt.Container#add(java.awt.Component, Object)}.
     */
    public CellConstraints(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * You can also choose to explicitly set the size of a component.
     */
    public CellConstraints(Point position, Dimension size) {
        x = position.x;
        y = position.y;
        // A null size keeps width and height at -1, meaning preferred size.
        if (size != null) {
            width = size.width;
            height = size.height;
        }
    }

    /**
     * Instead of building a {@link java.awt.Point} pass
     * in the two int values.
     * A width or height of <code>-1</code> means use the component's
     * preferred size.
     */
    public CellConstraints(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Override Object method.
     */
    public String toString() {
        return super.toString() + " [x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + "]" ;
    }
}
