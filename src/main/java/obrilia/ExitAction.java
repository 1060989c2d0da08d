package obrilia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Menu action that exits without saving first.
 */
class ExitAction implements ActionListener
{
	final MainFrame frame;

	ExitAction(MainFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		frame.exit();
	}
}
