/*
 * Re-runs the find bar layout whenever the layered pane is resized or shown, so bar and content
 * follow its current size.
 */
package obrilia;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener2 extends ComponentAdapter {
    final FindBarController findBar;

    ResizeListener2(FindBarController findBar) {
        this.findBar = findBar;
    }

    @Override
        public void componentResized(ComponentEvent e) {
            findBar.layout();
        }

        @Override
        public void componentShown(ComponentEvent e) {
            findBar.layout();
        }
    }
