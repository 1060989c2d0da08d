/*
 * Static helpers for Swing windows: centring a frame on the screen, finding the frame or dialog
 * that encloses a component, printing a component tree to standard output, and setting the
 * application icons. The private constructor prevents instances.
 */
package obrilia;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class WindowUtils {

    private WindowUtils() {
    }

    public static void centerOnScreen(JFrame frame) {

        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        final int xSize = frame.getSize().width;
        final int ySize = frame.getSize().height;
        // Uses the frame's current size, so call this after the frame has been sized; a 1920x1080
        // screen and an 800x600 frame give a location of 560, 240.
        frame.setLocation((screenSize.width - xSize) / 2, (screenSize.height - ySize) / 2);
        frame.toFront();
    }

    public static Window getWindowAncestor(Component component) {

        assert component != null;

        // Walks up the parents until a Frame or Dialog is found; other Window types are passed
        // over. Without such an ancestor, the walk reaches null.
        if (component instanceof Frame || component instanceof Dialog)
            return (Window) component;

        return getWindowAncestor(component.getParent());
    }

    public static void printTree(Component c, int indent) {
        // Prints one line per component, indented by depth, and recurses into each container's
        // children.
        System.out.println(StringUtil2.repeat("  ", indent) + c);
        if (c instanceof Container) {
            for (Component component : ((Container) c).getComponents())
                printTree(component, indent + 1);
        }
    }

    public static void printTreeFromRoot(Component c) {
        // Starts from the root returned by SwingUtilities.getRoot, so the whole window's tree is
        // printed whichever component is given.
        printTree(SwingUtilities.getRoot(c), 0);
    }

    public static void setWindowIcons(Window window) {

        // Both icon sizes are offered, so the platform can pick one for each place an icon is
        // shown.
        final List images = new ArrayList();

        try {
            images.add(ImageIO.read(WindowUtils.class.getResource("/obrilia_icon_16x16.png")));
            images.add(ImageIO.read(WindowUtils.class.getResource("/obrilia_icon_32x32.png")));
        } catch (IOException e) {
            // A failed read is rethrown unchecked, so callers need not handle IOException.
            throw new RuntimeException(e);
        }

        window.setIconImages(images);
    }
}
