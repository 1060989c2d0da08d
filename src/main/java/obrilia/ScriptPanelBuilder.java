/*
 * Runs on the Swing thread to assemble the script panel, with the toolbar at the top and the
 * listing view in the center, and installs it as content. owner.pane must already be set, as
 * onProgramLoaded does before scheduling this.
 */
package obrilia;

import java.awt.BorderLayout;

import javax.swing.JPanel;

class ScriptPanelBuilder implements Runnable {
    final ScriptPanel owner;

    ScriptPanelBuilder(ScriptPanel panel) {
        owner = panel;
    }

    @Override
    public void run() {
        JPanel toolbar = owner.createToolbar();
        JPanel content = new JPanel();
        content.setLayout(new BorderLayout());
        content.add(toolbar, "North");
        content.add(owner.pane.createView(), "Center");
        owner.setContent(content);
    }
}
