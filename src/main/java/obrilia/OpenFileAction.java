/*
 * Shows a file chooser opened at the frame's recent directory and opens the selected file only
 * when the user approves; cancelling does nothing.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

class OpenFileAction implements ActionListener
{
	final MainFrame frame;

	OpenFileAction(MainFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		final JFileChooser fc = new JFileChooser(frame.getRecentDirectory());
		if (fc.showOpenDialog(frame.frame) == JFileChooser.APPROVE_OPTION) {
			final File file = fc.getSelectedFile();
			frame.openFile(file);
		}
	}
}
