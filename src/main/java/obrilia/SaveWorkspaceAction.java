/*
 * Listener that calls save on the main frame it was built with, once for each action event.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveWorkspaceAction implements ActionListener
{
	final MainFrame frame;

	SaveWorkspaceAction(MainFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		frame.save();
	}
}
