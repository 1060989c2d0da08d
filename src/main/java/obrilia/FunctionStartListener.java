/*
 * Button handler that asks for an optional function name and then has the script panel record a
 * function start at the visible range.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

import org.noos.xing.mydoggy.plaf.ui.util.StringUtil;

class FunctionStartListener implements ActionListener {
    final ScriptPanel owner;

    FunctionStartListener(ScriptPanel panel) {
        owner = panel;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        String name = JOptionPane.showInputDialog(owner.frame, "You can optionally enter a name for the new function. Leave blank to only add the information that a function starts.", "");
        // Cancel yields null and skips the call; a blank name is passed as null, so only the start
        // is recorded.
        if (name != null) {
            owner.markFunctionStart(StringUtil.isBlank(name) ? null : name);
        }

    }
}
