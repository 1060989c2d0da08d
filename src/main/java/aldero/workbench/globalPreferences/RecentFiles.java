/*
 * Keeps a list of recently loaded files, at most five entries, which JAXB reads and writes as
 * repeated "entry" elements. Each add stores the absolute form of the file with a timestamp. It
 * then sorts with the shared comparator, drops later entries for a file already seen, and cuts the
 * list to size. Which duplicate survives therefore depends on the sort order.
 */
package aldero.workbench.globalPreferences;

import obrilia.RecentFileComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RecentFiles")
public class RecentFiles {
	private List<RecentFile> entries;

	public RecentFiles() {
		entries = new ArrayList<RecentFile>();
	}

	public List<RecentFile> getEntries() {
		return entries;
	}

	@XmlElement(name = "entry", type = RecentFile.class)
	public void setEntries(List<RecentFile> entries) {
		this.entries = entries;
	}

	public void add(File absolutePathFromCommandArgument) {
		add(absolutePathFromCommandArgument, System.currentTimeMillis());
	}

	public void add(File absolutePathFromCommandArgument, long lastLoaded) {
		// Taking the absolute file lets a relative path and the matching absolute path meet as the
		// same file in the duplicate check.
		entries.add(new RecentFile(absolutePathFromCommandArgument.getAbsoluteFile(), lastLoaded));
		trim(5);
	}

	private void trim(int maxSize) {
		// Sorting comes before duplicate removal so that the entry kept for each file is the one
		// the comparator ranks first, and cutting from the end drops the lowest ranked.
		sortEntries();
		removeDuplicates();
		while (entries.size() > maxSize) {
			entries.remove(entries.size()-1);
		}
	}

	private void sortEntries() {
		Collections.sort(entries, new RecentFileComparator(this));
	}

	private void removeDuplicates() {
		Set<File> files = new HashSet<File>();
		for (Iterator<RecentFile> iterator = entries.iterator(); iterator.hasNext(); ) {
			RecentFile entry = iterator.next();
			if (files.contains(entry.getFile())) {
				iterator.remove();
				continue;
			}
			files.add(entry.getFile());
		}
	}

	/**
	 * returns the files of all entries, in the order of the entry list
	 * @return recent files
	 */
	public List<File> getRecentFilesSorted() {
		List<File> result = new ArrayList<File>();
		for (int i = 0, entriesSize = entries.size(); i < entriesSize; i++) {
			RecentFile entry = entries.get(i);
			result.add(entry.getFile());
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RecentFiles that = (RecentFiles) o;

		if (entries != null ? !entries.equals(that.entries) : that.entries != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return entries != null ? entries.hashCode() : 0;
	}
}
