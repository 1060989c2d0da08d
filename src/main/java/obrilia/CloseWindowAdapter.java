/*
 * Handles a window-close request by calling MainFrame.save before MainFrame.exit, so saving always
 * comes first.
 */
package obrilia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CloseWindowAdapter extends WindowAdapter
{
	final MainFrame frame;

	CloseWindowAdapter(MainFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		frame.save();
		frame.exit();
	}
}
