/*
 * Menu or button listener that calls the frame's exit method whenever it is triggered.
 */
package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class QuitAction implements ActionListener
{
	final MainFrame frame;

	QuitAction(MainFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		frame.exit();
	}
}
