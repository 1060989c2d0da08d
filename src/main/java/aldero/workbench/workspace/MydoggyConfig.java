package aldero.workbench.workspace;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The tool window layout as written by the MyDoggy persistence delegate. A null XML means no saved
 * layout.
 */
@XmlRootElement(name = "MydoggyConfig")
public class MydoggyConfig {
	private String xmlConfig;

	/**
	 * JAXB needs this constructor. It leaves the XML null, which means no saved layout.
	 */
	public MydoggyConfig() {
	}

	public MydoggyConfig(String xmlConfig) {
		this.xmlConfig = xmlConfig;
	}

	public String getXmlConfig() {
		return xmlConfig;
	}

	@XmlElement
	public void setXmlConfig(String xmlConfig) {
		this.xmlConfig = xmlConfig;
	}
}
