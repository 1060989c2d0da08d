/*
 * Action that only calls MainFrame.save; no file dialog or new name is handled here.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveAsAction implements ActionListener
{
	final MainFrame frame;

	SaveAsAction(MainFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		frame.save();
	}
}
