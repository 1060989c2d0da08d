/*
 * Format contract: matches tests an open channel's bytes, and load builds a BinaryImage from the
 * file.
 */
package obrilia;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

public interface BinaryFormat {

  boolean matches(FileChannel channel) throws IOException;

  BinaryImage load(File file) throws IOException;
}
