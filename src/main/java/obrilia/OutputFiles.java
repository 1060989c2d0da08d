/*
 * Names numbered output files and opens buffered writers on them in the directory held in dir. The
 * constructor ensures that directory exists.
 */
package obrilia;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Create output files.
 */
public class OutputFiles {

    /**
     * current directory "."
     */
    private final static File CURRENT_DIR = new File(".");

    private final File dir;

    public OutputFiles(File dir) {
        this.dir = CURRENT_DIR;
        FileUtils.ensureDirectory(this.dir);
    }

    /**
     * An IOException while opening is rethrown as a RuntimeException.
     */
    public PrintWriter openWriter(int index, String suffix) {
        File file = getOutputFile(index, suffix);
        try {
            Writer w = new SafeFileWriter(file);
            return new PrintWriter(new BufferedWriter(w));
        } catch (IOException e) {
            throw new RuntimeException("Failed to contruct writer.", e);
        }
    }

    public File getOutputFile(int index, String suffix) {
        // The index is zero-padded to two digits: index 3 with suffix "cfg.dot" gives
        // "__03_cfg.dot", while 123 gives "__123_cfg.dot".
        String s = String.format("%02d", index);
        String file = "__" + s + '_' + suffix;
        return new File(dir, file);
    }
}
