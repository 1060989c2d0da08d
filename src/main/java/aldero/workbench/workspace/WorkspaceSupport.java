package aldero.workbench.workspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

/**
 * Reads and writes a program's workspace as formatted XML through JAXB.
 */
public class WorkspaceSupport {

	public void save(ObriliaWorkspace workspace, File file) {
		try {
			// Any JAXBException, including a failed write, leaves this method as an unchecked
			// RuntimeException.
			Marshaller m = JAXBContext.newInstance(ObriliaWorkspace.class, MainFrameConfig.class, MydoggyConfig.class).createMarshaller();
			m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

			m.marshal(workspace, file);

		} catch (JAXBException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A missing file yields the default workspace; an unreadable or malformed file throws a
	 * RuntimeException.
	 */
	public ObriliaWorkspace load(File file) {
		try {
			if (file.exists()) {
				Unmarshaller um = JAXBContext.newInstance(ObriliaWorkspace.class, MainFrameConfig.class, MydoggyConfig.class).createUnmarshaller();
				// parse without DTDs and external entities
				XMLInputFactory factory = XMLInputFactory.newFactory();
				// Both properties are set on the factory before the reader is created from it.
				factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				// The stream is closed on every path, including when unmarshalling throws.
				try (InputStream in = new FileInputStream(file)) {
					return (ObriliaWorkspace) um.unmarshal(factory.createXMLStreamReader(in));
				}
			}
		} catch (JAXBException | XMLStreamException | IOException e) {
			throw new RuntimeException(e);
		}
		// This is reached only when the file does not exist.
		return new ObriliaWorkspace();
	}
}
