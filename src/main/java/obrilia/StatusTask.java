package obrilia;

/**
 * Shows the current file name, cut to 20 characters.
 */
class StatusTask implements Runnable
{
	final MainFrame owner;

	StatusTask(MainFrame owner)
	{
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.setStatus("'" + StringUtil2.abbreviate(owner.currentFile.getName(), 20) + "'");
	}
}
