/*
 * Reads and writes a RecentFiles list as XML through JAXB. save writes it formatted to the given
 * file; load returns an empty RecentFiles when the file does not exist and otherwise unmarshals it
 * through a StAX reader. Both wrap any JAXB, XML or I/O failure in a RuntimeException.
 */
package obrilia;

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

import aldero.workbench.globalPreferences.RecentFile;
import aldero.workbench.globalPreferences.RecentFiles;

public class RecentFilesStore {

    public void save(RecentFiles files, File file) {
        try {
            Marshaller m = JAXBContext.newInstance(RecentFiles.class, RecentFile.class).createMarshaller();
            // Formatted output puts each element on its own indented line.
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            m.marshal(files, file);

        } catch (JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    public RecentFiles load(File file) {
        try {
            if (file.exists()) {
                Unmarshaller um = JAXBContext.newInstance(RecentFiles.class, RecentFile.class).createUnmarshaller();
                // parse without DTDs and external entities
                XMLInputFactory factory = XMLInputFactory.newFactory();
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                // try-with-resources closes the stream whether unmarshalling succeeds or throws.
                try (InputStream in = new FileInputStream(file)) {
                    return (RecentFiles) um.unmarshal(factory.createXMLStreamReader(in));
                }
            }
        } catch (JAXBException | XMLStreamException | IOException e) {
            throw new RuntimeException(e);
        }
        // Reached only when the file is absent.
        return new RecentFiles();
    }
}
