/*
 * Keeps a stack of ProgressPanel instances, one per ManagedProgressTracker, and mirrors it into
 * one always-on-top JDialog owned by the window containing the given component. Showing and hiding
 * run at once on the event dispatch thread and otherwise re-post through
 * SwingUtilities.invokeLater, while setProgress always posts. The dialog is built when a panel is
 * pushed onto an empty stack and disposed when the last is popped, so trackers should be hidden in
 * reverse order of showing.
 */
package obrilia;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.util.Iterator;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A modeless dialog that can be used to show progress bars.
 * It renders the set of tracked progress bars and is capable of showing multiple bars as the tasks
 * involved overlap in time.
 */
public class WaitDialog {

    private final Window window;
    /**
     * Bottom holds the oldest panel; show and hide touch it only on the event dispatch thread.
     */
    final Stack stack = new Stack();
    private JPanel panel;
    private JDialog dialog;

    public WaitDialog(final Component componentForAttaching) {
        // Null when the component is not yet inside a window, in which case the dialog has no
        // owner.
        this.window = SwingUtilities.getWindowAncestor(componentForAttaching);
    }

    public void showWaitDialog(final ManagedProgressTracker tracker, final String message, final int initialProgress) {
        if (SwingUtilities.isEventDispatchThread()) {
            final ProgressPanel progressPanel = new ProgressPanel(message, initialProgress, tracker);
            stack.push(progressPanel);
            if (dialog == null)
                createDialog();
            else
                refreshDialog(dialog);
        } else
            SwingUtilities.invokeLater(new ShowProgressTask(this, tracker, message, initialProgress));
    }

    public void setProgress(final ManagedProgressTracker tracker, final int percentage) {
        // Posting even on the event dispatch thread keeps updates queued behind any show posted
        // earlier.
        SwingUtilities.invokeLater(new UpdateProgressTask(this, tracker, percentage));
    }

    public void hideWaitDialog(final ManagedProgressTracker tracker) {
        if (SwingUtilities.isEventDispatchThread()) {
            // Checked only with assertions enabled; pop removes the top panel whichever tracker is
            // passed.
            assert ((ProgressPanel) stack.peek()).tracker == tracker;
            stack.pop();
            if (stack.isEmpty()) {
                if (dialog != null)
                    dialog.dispose();
                dialog = null;
                panel = null;
            } else if (dialog != null)
                refreshDialog(dialog);
        } else
            SwingUtilities.invokeLater(new CloseProgressTask(this, tracker));
    }

    private void createDialog() {
        assert SwingUtilities.isEventDispatchThread();

        if (dialog == null) {
            dialog = new JDialog(this.window, "Please wait ...");
            dialog.setAlwaysOnTop(true);
            // The title-bar close does nothing, so only hideWaitDialog removes the dialog.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            this.panel = new JPanel();
            final BoxLayout boxLayout = new BoxLayout(this.panel, BoxLayout.Y_AXIS);
            this.panel.setLayout(boxLayout);
            this.panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 20, 10));

            for (Iterator iterator = stack.iterator(); iterator.hasNext(); ) {
                final ProgressPanel progressPanel = (ProgressPanel) iterator.next();
                this.panel.add(progressPanel);
            }

            dialog.getContentPane().setLayout(new BorderLayout());
            dialog.getContentPane().add(this.panel, BorderLayout.CENTER);

            WindowUtils.setWindowIcons(dialog);
            dialog.pack();
            dialog.setLocationRelativeTo(this.window);
            dialog.setVisible(true);
        }
    }

    private void refreshDialog(final JDialog dialog) {
        // Rebuilds the children from the stack, oldest first, and pack resizes the dialog to the
        // new set of bars.
        this.panel.removeAll();
        for (Iterator iterator = stack.iterator(); iterator.hasNext(); ) {
            final ProgressPanel progressPanel = (ProgressPanel) iterator.next();
            this.panel.add(progressPanel);
        }

        this.panel.invalidate();
        this.panel.repaint();
        dialog.pack();
    }
}
