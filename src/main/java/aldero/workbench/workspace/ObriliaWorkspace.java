package aldero.workbench.workspace;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The workspace of one program: the main frame bounds and the tool window layout. The no-argument
 * constructor gives the defaults, which stay for any part missing from a loaded file.
 */
@XmlRootElement(name = "ObriliaWorkspace")
public class ObriliaWorkspace {
	private MainFrameConfig mainFrameConfig;
	private MydoggyConfig mydoggyConfig;

	/**
	 * Both parts start as defaults, so unmarshalling replaces only the elements that the file
	 * contains.
	 */
	public ObriliaWorkspace() {
		this(new MainFrameConfig(), new MydoggyConfig());
	}

	public ObriliaWorkspace(MainFrameConfig mainFrameConfig, MydoggyConfig mydoggyConfig) {
		this.mainFrameConfig = mainFrameConfig;
		this.mydoggyConfig = mydoggyConfig;
	}

	public MainFrameConfig getMainFrameConfig() {
		return mainFrameConfig;
	}

	/**
	 * The element names mainFrame and mydoggy are the file format. Renaming one makes existing
	 * files load the default for that part.
	 */
	@XmlElement(name = "mainFrame")
	public void setMainFrameConfig(MainFrameConfig mainFrameConfig) {
		this.mainFrameConfig = mainFrameConfig;
	}

	public MydoggyConfig getMydoggyConfig() {
		return mydoggyConfig;
	}

	@XmlElement(name = "mydoggy")
	public void setMydoggyConfig(MydoggyConfig mydoggyConfig) {
		this.mydoggyConfig = mydoggyConfig;
	}
}
