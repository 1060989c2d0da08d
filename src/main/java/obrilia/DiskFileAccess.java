/*
 * Carries out each FileAccess operation directly on java.io.File paths, resolved against the
 * working directory, and turns I/O failures into unchecked RuntimeExceptions. Reading, deleting
 * and lastModified first check that the path exists, while openOutput creates missing parent
 * directories, so a new nested path needs no earlier makeDirectory call.
 */
package obrilia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Files are kept on disk, at the path given, relative to the working directory. The twin of
 * MemoryFileStore.
 */
public class DiskFileAccess implements FileAccess {

	@Override
	public InputStream openInput(String path) {
		requireExists(path);
		try {
			return new FileInputStream(new File(path));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public OutputStream openOutput(String path) {
		File file = new File(path);
		// The absolute form is needed because a bare name such as "out.txt" has no parent of its
		// own; with it, the parent is the working directory instead of null.
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try {
			return new FileOutputStream(file);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void delete(String path) {
		requireExists(path);
		if (!new File(path).delete())
			throw new RuntimeException("Can not delete " + path);
	}

	/**
	 * Creates the directory, or empties it when it exists.
	 */
	@Override
	public void makeDirectory(String dir) {
		File directory = new File(dir);
		deleteContents(directory);
		directory.mkdirs();
	}

	private static void deleteContents(File directory) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		File[] children = directory.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			// Children are emptied first because File.delete fails on a non-empty directory; each
			// delete result is ignored.
			deleteContents(child);
			child.delete();
		}
	}

	@Override
	public List listFiles(String dir) {
		List result = new ArrayList();
		// Returns bare names, not paths; a missing directory gives null here and so an empty list.
		String[] names = new File(dir).list();
		if (names != null) {
			for (String name : names) {
				result.add(name);
			}
		}
		return result;
	}

	@Override
	public boolean exists(String path) {
		return new File(path).exists();
	}

	/**
	 * Like MemoryFileStore, gives the time the file was last written.
	 */
	@Override
	public long lastModified(String path) {
		requireExists(path);
		return new File(path).lastModified();
	}

	private void requireExists(String path) {
		if (!exists(path))
			throw new RuntimeException("File "+path+" does not exists.");
	}
}
