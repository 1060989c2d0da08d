/*
 * Holds one recently loaded file and the time it was loaded, as a JAXB root element. Both setters
 * are marked as XML attributes, and the no-argument constructor lets JAXB create an instance
 * before it calls them.
 */
package aldero.workbench.globalPreferences;

import java.io.File;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RecentFile")
public class RecentFile {
	private File file;
	private long lastLoaded;

	public RecentFile() {
	}

	public RecentFile(File file, long lastLoaded) {
		this.file = file;
		this.lastLoaded = lastLoaded;
	}

	public File getFile() {
		return file;
	}

	@XmlAttribute
	public void setFile(File file) {
		this.file = file;
	}

	public long getLastLoaded() {
		return lastLoaded;
	}

	@XmlAttribute
	public void setLastLoaded(long lastLoaded) {
		this.lastLoaded = lastLoaded;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RecentFile that = (RecentFile) o;

		// Two entries for the same file with different load times are unequal, so equality alone
		// never merges entries for one file.
		if (lastLoaded != that.lastLoaded) return false;
		if (file != null ? !file.equals(that.file) : that.file != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = file != null ? file.hashCode() : 0;
		result = 31 * result + (int) (lastLoaded ^ (lastLoaded >>> 32));
		return result;
	}
}
