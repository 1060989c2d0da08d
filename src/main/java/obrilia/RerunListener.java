/*
 * Rerun button handler that delegates to the script panel's rerun, which disables the button and
 * starts the background reload.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RerunListener implements ActionListener {
    final ScriptPanel owner;

    RerunListener(ScriptPanel panel) {
        owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        owner.rerun();
    }
}
