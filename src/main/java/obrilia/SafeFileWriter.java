/*
 * A FileWriter that also remembers the File it writes to; close delegates to FileWriter.close and
 * rethrows anything it throws unchanged.
 */
package obrilia;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class SafeFileWriter extends FileWriter {

    private final File file;
    private static final boolean debug = false;

    /**
     * In both constructors the super call opens the file, creating or truncating it, or appending
     * when append is true, before the field is set.
     */
    public SafeFileWriter(File file) throws IOException {
        super(file);
        this.file = file;
    }

    public SafeFileWriter(File file, boolean append) throws IOException {
        super(file, append);
        this.file = file;
    }

    public void close() throws IOException {
        try {
            super.close();
        } catch (Throwable exception) {
            throw exception;
        }
    }
}
