package obrilia;

/**
 * Shows "loading" followed by the file name, cut to 20 characters.
 */
class ReloadStatusTask implements Runnable
{
	final MainFrame owner;

	ReloadStatusTask(MainFrame owner)
	{
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.setStatus("loading '" + StringUtil2.abbreviate(owner.currentFile.getName(), 20) + "'");
	}
}
