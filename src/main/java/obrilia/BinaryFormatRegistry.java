/*
 * Picks a loader by asking each BinaryFormat, in list order, whether it matches the file's
 * channel, and loading with the first one that does. If nothing matches, openImage falls back to a
 * ComImage when treatUnknownAsCom is set and throws UnknownFormatException otherwise. isBinary
 * only reports whether any format matches. Both methods open and close their own stream and wrap
 * any IOException in a RuntimeException naming the file.
 */
package obrilia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class BinaryFormatRegistry {
  private static final Logger LOG = Logger.forClass(BinaryFormatRegistry.class);

  private final List formats;

  public BinaryFormatRegistry() {
    // List order decides ties: PE, LE and NE are probed before MZ, so a file that several formats
    // accept goes to the earliest one here.
    formats = FileUtils.listOf(
        new PeFormat(),
        new LeFormat(),
        new NeFormat(),
        new MzFormat(),
        new ElfFormat()
    );
  }

  public BinaryImage openImage(File file, boolean treatUnknownAsCom) {
    try {
      FileInputStream fd = new FileInputStream(file);
      try {
        BinaryImage image = detectFormat(file, fd.getChannel());
        if (image == null && treatUnknownAsCom) {
          LOG.info("Treat unknown file as MS-DOS COM file");
          image = new ComImage(file);
        } else if (image == null) {
          throw new UnknownFormatException();
        }
        return image;
      } finally {
        // load gets the File, not this stream, which only serves the probing.
        FileUtils.closeQuietly(fd);
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to read binary " + file);
    }
  }

  public boolean isBinary(File file) {
    try {
      FileInputStream fd = new FileInputStream(file);
      try {
        FileChannel channel = fd.getChannel();
        for (Iterator it = formats.iterator(); it.hasNext(); ) {
          BinaryFormat f = (BinaryFormat) it.next();
          if (f.matches(channel)) return true;
        }
        return false;
      } finally {
        FileUtils.closeQuietly(fd);
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to read binary " + file);
    }
  }

  @Nullable
  private BinaryImage detectFormat(File file, FileChannel channel) throws IOException {
    for (Iterator it = formats.iterator(); it.hasNext(); ) {
      BinaryFormat f = (BinaryFormat) it.next();
      if (f.matches(channel)) return f.load(file);
    }
    return null;
  }
}
