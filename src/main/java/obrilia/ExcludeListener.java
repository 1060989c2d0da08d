/*
 * Button handler that asks for an optional start-address name and then has the script panel mark
 * the visible code as data.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import org.noos.xing.mydoggy.plaf.ui.util.StringUtil;

class ExcludeListener implements ActionListener {
    final ScriptPanel owner;

    ExcludeListener(ScriptPanel panel) {
        owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String name = JOptionPane.showInputDialog(owner.frame, "You can optionally enter a name for the start address. Leave blank to only add the exclude.", "");
        // Cancel returns null and does nothing; a blank entry passes null, so only the exclude is
        // added.
        if (name != null) {
            owner.markCodeAsData(StringUtil.isBlank(name) ? null : name);
        }

    }
}
