/*
 * Sets the window title to a loading notice naming the binary file, abbreviated with argument 20.
 */
package obrilia;

class ReloadStatusTask implements Runnable
{
	final MainFrame owner;

	ReloadStatusTask(MainFrame owner)
	{
		this.owner = owner;
	}

	@Override
	public void run() {
		MainFrame.setWindowTitle(owner, "loading '" + StringUtil2.abbreviate(owner.program.getBinaryFile().getName(), 20) + "'");
	}
}
