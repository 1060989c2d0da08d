package obrilia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A layout manager that allows components to be placed at exact
 * locations, and with explicitly-set dimensions (or with the
 * component's default preferred size).
 * <p>
 * The absolute layout works by associating a component with a
 * {@link obrilia.CellConstraints} object.
 * {@link obrilia.CellConstraints} constructors all have at least x and y values.
 * These are interpreted as absolute pixel values that describe the
 * upper-left corner of the component.
 * <p>
 * You can also set the size of the component in a {@link obrilia.CellConstraints}
 * object by specifying a width and height value.
 * If you do not set a width and height, then the component's
 * <i>preferred</i> size is used.
 * <p>
 * To use this layout manager, set it on a panel and add components,
 * each with an associated {@link obrilia.CellConstraints}.
 */
public class AbsoluteLayout implements LayoutManager2, Serializable {

    /**
     * Map used to bind {@link obrilia.CellConstraints} objects with their
     * associated component.
     */
    protected Map constraints = new HashMap();

    /**
     * There are no other constructors but this default constructor.
     */
    public AbsoluteLayout() {
    }

    /*
     * These next methods implement the LayoutManager
     * interface methods.
     */
    public void addLayoutComponent(String str, Component com) {
        // Adding by name is not supported; every component needs a CellConstraints.
        throw new IllegalArgumentException();
    }

    public void removeLayoutComponent(Component com) {
        constraints.remove(com);
    }

    /**
     * Returns the bounding box of all components measured from the origin (0,0). A component at
     * x=10 with width 50 makes the width at least 60. Insets are not added.
     */
    public Dimension preferredLayoutSize(Container c) {
        int maxWidth = 0;
        int maxHeight = 0;
        Dimension size = null;
        CellConstraints constraint = null;
        Component comp = null;

        for (Iterator i = constraints.entrySet().iterator(); i.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) i.next();
            comp = (Component) entry.getKey();
            constraint = (CellConstraints) entry.getValue();

            size = comp.getPreferredSize();
            int width = constraint.getWidth();
            if (width == -1)
                width = size.width;
            int height = constraint.getHeight();
            if (height == -1)
                height = size.height;

            if ((constraint.x + width) > maxWidth)
                maxWidth = constraint.x + width;
            if ((constraint.y + height) > maxHeight)
                maxHeight = constraint.y + height;
        }

        return new Dimension(maxWidth, maxHeight);
    } // preferredLayoutSize()

    public Dimension minimumLayoutSize(Container c) {
        int maxWidth = 0;
        int maxHeight = 0;
        Dimension size = null;
        CellConstraints constraint = null;
        Component comp = null;

        for (Iterator i = constraints.entrySet().iterator(); i.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) i.next();
            comp = (Component) entry.getKey();
            constraint = (CellConstraints) entry.getValue();

            size = comp.getMinimumSize();
            int width = constraint.getWidth();
            if (width == -1)
                width = size.width;
            int height = constraint.getHeight();
            if (height == -1)
                height = size.height;

            if ((constraint.x + width) > maxWidth)
                maxWidth = constraint.x + width;
            if ((constraint.y + height) > maxHeight)
                maxHeight = constraint.y + height;
        }

        return new Dimension(maxWidth, maxHeight);
    } // minimumLayoutSize()

    /**
     * Places each component at its constraint position, using the preferred size for any -1
     * dimension. The container's size is ignored.
     */
    public void layoutContainer(Container c) {
        Component comp;
        CellConstraints constraint;
        Dimension size;

        for (Iterator i = constraints.entrySet().iterator(); i.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) i.next();
            comp = (Component) entry.getKey();
            constraint = (CellConstraints) entry.getValue();
            size = comp.getPreferredSize();

            int width = constraint.getWidth();
            if (width == -1)
                width = size.width;
            int height = constraint.getHeight();
            if (height == -1)
                height = size.height;

            comp.setBounds(constraint.x, constraint.y, width, height);
        }

    } // layoutContainer

    /*
     * These next methods implement the LayoutManager2
     * interface methods.
     * They allow us to specify a component and its
     * constraints.
     */
    public void addLayoutComponent(Component comp, Object constraint) {

        // Any other constraint type, including null, is rejected.
        if (!(constraint instanceof CellConstraints))
            throw new IllegalArgumentException();

        constraints.put(comp, (CellConstraints) constraint);
    }

    public Dimension maximumLayoutSize(Container target) {
        // The layout sets no maximum size.
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public float getLayoutAlignmentX(Container target) {
        return 0.0f;
    }

    public float getLayoutAlignmentY(Container target) {
        return 0.0f;
    }

    /**
     * Nothing is cached, so there is nothing to clear.
     */
    public void invalidateLayout(Container target) {
    }
}
