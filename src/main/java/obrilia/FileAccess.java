/*
 * Interface for path-based file-system access: opening streams, deleting, creating directories,
 * listing entries, checking existence and reading modification times.
 */
package obrilia;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Abstract file access.
 *
 */
public interface FileAccess {
    InputStream openInput(String path);

    OutputStream openOutput(String path);

    void delete(String file);

    void makeDirectory(String path);

    List listFiles(String dirPath);

    boolean exists(String s);

    long lastModified(String path);
}
