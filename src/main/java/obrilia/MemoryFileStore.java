/*
 * Implements FileAccess over a HashMap from path strings to entries; directories exist only as key
 * prefixes ending in '/'. openOutput at once replaces any entry with a fresh one. Its bytes arrive
 * when the stream closes, and its timestamp is the time of opening. Reading, deleting or asking
 * the modification time of an absent path throws RuntimeException.
 */
package obrilia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MemoryFileStore implements FileAccess {

	private final Map files = new HashMap();

	
	@Override
	public InputStream openInput(String path) {
		requireExists(path);
		MemoryFileEntry entry = (MemoryFileEntry) files.get(path);
		return new ByteArrayInputStream(entry.data);
	}

	@Override
	public OutputStream openOutput(String path) {
		MemoryFileEntry entry = new MemoryFileEntry();
		files.put(path, entry);
		return new MemoryFileOutput(this, entry);
	}

	@Override
	public void delete(String path) {
		requireExists(path);
		files.remove(path);
	}

	@Override
	public void makeDirectory(String dir) {
		// Like DiskFileAccess, empties the directory; the trailing slash keeps "a" from matching
		// keys under "ab/".
		if (!dir.endsWith("/"))
			dir = dir + "/";
		Iterator keys = files.keySet().iterator();
		while(keys.hasNext()) {
			String key = (String) keys.next();
			if (key.startsWith(dir)) {
				keys.remove();
			}
		}
	}

	/**
	 * Returns the keys under dir with the dir text removed, so nested paths keep their subpath:
	 * 'out/a/b' listed under 'out' gives 'a/b'.
	 */
	@Override
	public List listFiles(String dir) {
		if (!dir.endsWith("/"))
			dir = dir + "/";
		List result = new ArrayList();
		Iterator keys = files.keySet().iterator();
		while(keys.hasNext()) {
			String key = (String) keys.next();
			if (key.startsWith(dir)) {
				result.add(key.replace(dir, ""));
			}
		}
		return result;
	}

	@Override
	public boolean exists(String path) {
		return files.containsKey(path);
	}

	@Override
	public long lastModified(String path) {
		requireExists(path);
		MemoryFileEntry entry = (MemoryFileEntry) files.get(path);
		return entry.timestamp;
	}
	
	private void requireExists(String path) {
		if (!exists(path))
			throw new RuntimeException("File "+path+" does not exists.");
	}
}
