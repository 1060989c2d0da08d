/*
 * Sets the window title to the quoted binary file name, abbreviated with argument 20.
 */
package obrilia;

class StatusTask implements Runnable
{
	final MainFrame owner;

	StatusTask(MainFrame owner)
	{
		this.owner = owner;
	}

	@Override
	public void run() {
		MainFrame.setWindowTitle(owner, "'" + StringUtil2.abbreviate(owner.program.getBinaryFile().getName(), 20) + "'");
	}
}
