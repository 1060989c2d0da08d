/*
 * Shows the program listing with a toolbar for marking code as data, marking function starts and
 * rerunning the analysis. When loading finishes it builds a ListingView from the program's data
 * and hands the assembly of toolbar and view to ScriptPanelBuilder on the Swing thread. Marking
 * actions work on the listing's visible range and enable Rerun; Rerun disables itself again and
 * starts a RerunTask.
 */
package obrilia;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nullable;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ScriptPanel extends BasePanel {
    private static final Logger LOG = Logger.forClass(ScriptPanel.class);

    /**
     * Null until the first load finishes; it is replaced on every load, and selection events and
     * marking actions read it.
     */
    ListingView pane;
    private JButton rerunButton;

    public ScriptPanel(EventBus bus, JFrame frame) {
        super(bus, frame);
    }

    @Subscribe
    public void onProgramLoaded(LoadingFinishedEvent event) {
        pane = new ListingView(bus, program.getCallGraph(), program.getFunctionAddresses(), program.getModel(), program.getImage(), program.getSymbolTable(), program.getBlocks(), program.getFunctionSizes(), program.getSymbolMap());
        SwingUtilities.invokeLater(new ScriptPanelBuilder(this));
    }

    @Subscribe
    public void onSelectionChanged(AddressSelection selection) {
        if (LOG.isEnabled()) {
        }

        pane.scrollToAddress(selection.getAddress());
    }

    final JPanel createToolbar() {
        JPanel panel = new JPanel();
        JButton button = new JButton("Mark code as data (exclude)");
        button.addActionListener(new ExcludeListener(this));
        panel.add(button);
        button = new JButton("Mark as function start");
        button.addActionListener(new FunctionStartListener(this));
        panel.add(button);
        rerunButton = new JButton("Rerun");
        rerunButton.addActionListener(new RerunListener(this));
        // Rerun starts disabled and is enabled only by a successful mark.
        rerunButton.setEnabled(false);
        panel.add(rerunButton);
        return panel;
    }

    final void rerun() {
        // Disabled first, so it stays off until the next successful mark.
        rerunButton.setEnabled(false);

        try {
            (new RerunTask(this)).execute();
        } catch (Exception e) {
            // Checked exceptions from starting the task are rethrown unchecked.
            throw FileUtils.asRuntimeException(e);
        }
    }

    void markCodeAsData(@Nullable String name) {
        Address[] range = pane.visibleRange();
        // With no visible range the action does nothing.
        if (range != null) {
            try {
                if (name != null) {
                    // The name goes on the first address of the range, which is the start of the
                    // excluded span.
                    program.setSymbolName(range[0], name);
                }

                program.addExcludedRange(range[0], range[1]);
                enableRerun();
            } catch (AnalysisException e) {
                JOptionPane.showMessageDialog(frame, e.getMessage());
            }
        }

    }

    final void markFunctionStart(@Nullable String name) {
        Address[] range = pane.visibleRange();
        if (range != null) {
            // A null name is passed through, recording only the function start.
            program.addFunctionLabel(range[0], name);
            enableRerun();
        }
    }

    private void enableRerun() {
        rerunButton.setEnabled(true);
    }
}
