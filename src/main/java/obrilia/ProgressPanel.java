/*
 * Wait-dialog panel for one tracker, with the title in a label above a progress bar that runs from
 * 0 to the step count. The tracker field links the panel back to its owner.
 */
package obrilia;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

class ProgressPanel extends JPanel
{
    final ManagedProgressTracker tracker;
    private final JProgressBar   bar;
    private final String         title;

    ProgressPanel(String title, int steps, ManagedProgressTracker tracker)
    {
        super(new BorderLayout(0, 5));
        this.tracker = tracker;
        setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        this.title = title;
        add(new JLabel(this.title), BorderLayout.NORTH);
        bar = new JProgressBar(0, steps);
        // A single step gives an indeterminate animated bar; any other count paints the completion
        // string, a percentage by default.
        if (steps == 1)
        {
            bar.setIndeterminate(true);
        }
        else
        {
            bar.setStringPainted(true);
        }
        add(bar, BorderLayout.CENTER);

    }

    public void setProgress(int value)
    {
        // Must be called on the event thread; UpdateProgressTask calls it for the panel on top of
        // the dialog's stack.
        assert (SwingUtilities.isEventDispatchThread());
        bar.setValue(value);
    }
}
