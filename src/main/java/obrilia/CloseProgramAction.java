package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that closes the open program.
 */
class CloseProgramAction implements ActionListener
{
	final MainFrame frame;

	CloseProgramAction(MainFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The event's contents are ignored; every trigger closes through the frame.
		frame.closeProgram();
	}
}
